package com.example.ui.dialogs

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.shouldAnimate
import com.example.ui.theme.LocalAppColors

// Content of the test-voice button: icon and label switch while playback runs.
@Composable
private fun RowScope.PlayButtonContent(playing: Boolean) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (playing) Icons.Filled.GraphicEq else Icons.Filled.PlayArrow,
            "Play",
            Modifier.size(12.dp)
        )
        Text(
            if (playing) "Playing..." else "Test Voice",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun EqualizerMiniWaveform() {
    val accent = LocalAppColors.current.primaryAccent
    // Each value is one bar's resting height and also the start of its animation below, so the
    // order must match the animated list index for index.
    val baseHeights = listOf(0.3f, 0.8f, 0.4f, 0.9f)
    
    // Static bar heights are used when animations are disabled.
    val heights = if (shouldAnimate()) {
        val inf = rememberInfiniteTransition("mini_eq")
        // Durations differ (280 to 500 ms) so the four bars drift out of phase; Reverse makes each
        // bar sweep back and forth between its two values instead of jumping back to the start.
        listOf(
            inf.animateFloat(0.3f, 1.0f, infiniteRepeatable(tween(350, easing = LinearEasing), RepeatMode.Reverse), "h1"),
            inf.animateFloat(0.8f, 0.2f, infiniteRepeatable(tween(420, easing = LinearEasing), RepeatMode.Reverse), "h2"),
            inf.animateFloat(0.4f, 0.9f, infiniteRepeatable(tween(280, easing = LinearEasing), RepeatMode.Reverse), "h3"),
            inf.animateFloat(0.9f, 0.3f, infiniteRepeatable(tween(500, easing = LinearEasing), RepeatMode.Reverse), "h4")
        )
    } else null

    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.height(14.dp)
    ) {
        baseHeights.forEachIndexed { index, base ->
            val h = heights?.get(index)?.value ?: base
            Box(
                Modifier
                    .width(3.dp)
                    .fillMaxHeight(h)
                    .clip(RoundedCornerShape(2.dp))
                    .background(accent)
            )
        }
    }
}
