/*
 * Draws count rounded bars in a row of fixed height. When isActive is true and shouldAnimate()
 * returns true, each bar's height loops between a quarter and all of the row through one shared
 * infinite transition. Otherwise every bar rests at 0.3 of the height.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** [count] rounded bars [height] tall that bounce while [isActive]; still, low bars otherwise. */
@Composable
fun AudioEqualizerBars(isActive: Boolean, count: Int, height: Dp, color: Color) {
    // Both isActive and shouldAnimate() must be true for the bars to move.
    val animate = isActive && shouldAnimate()
    val transition = rememberInfiniteTransition(label = "eq_bars")
    Row(
        modifier = Modifier.height(height),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Periods grow by 70 ms per bar: bar 0 takes 300 ms each way and bar 2 takes 440 ms.
        repeat(count) { i ->
            // Each bar has its own period so the bars drift out of phase.
            val h = if (animate) transition.animateFloat(
                0.25f, 1f, infiniteRepeatable(tween(300 + i * 70, easing = LinearEasing), RepeatMode.Reverse), "bar$i"
            ).value else 0.3f
            // h is a fraction of the row's height, so a 24dp row with h of 0.5 gives a 12dp bar,
            // centred vertically.
            Box(Modifier.width(5.dp).fillMaxHeight(h).clip(RoundedCornerShape(3.dp)).background(color))
        }
    }
}
