package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianSurface
import com.example.viewmodel.AppViewModel

class HomeScreenGroupItemContent(
    private val items: List<Pair<String, String>>,
    private val viewModel: AppViewModel,
    private val accent: androidx.compose.ui.graphics.Color
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // The first value of each pair is shown as the label; the second is the room the tap
        // opens.
        val (label, roomId) = items[index]
        // clip comes first so the background is drawn inside the 20dp rounded shape.
        val baseModifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(ObsidianSurface)
            .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))

        // Reused until viewModel or roomId changes.
        val channelClick = remember(viewModel, roomId) { ChannelClickAction(viewModel, roomId) }
        // clickable comes before padding, so the whole padded chip takes taps and its ripple stays
        // inside the rounded clip.
        val clickModifier = baseModifier
            .clickable(onClick = channelClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)

        Box(modifier = clickModifier, contentAlignment = Alignment.TopStart) {
            Text(
                text = label,
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}
