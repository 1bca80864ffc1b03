package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.VoiceTuningSettings
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import kotlin.math.abs

// Speaking-speed section of the voice configuration dialog: a header with the
// current speed label, a slider, and a row of preset speed buttons with a note underneath.
@Composable
private fun ColumnScope.SpeedSettingsSection(
    settings: VoiceTuningSettings,
    accentColor: Color,
    onSpeedChange: (Float) -> Unit
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Section Header with current speed text
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Speed, contentDescription = "Speed", modifier = Modifier.size(16.dp), tint = accentColor)
                Text("Speaking Speed (Pacing)", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Box(modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(accentColor.copy(alpha = 0.15f)).padding(horizontal = 8.dp, vertical = 2.dp)) {
                // Rounds to two decimals, so 1.15 shows as "1.15x". The default locale is used, so
                // the decimal separator can be a comma.
                val speedText = String.format("%.2fx", settings.speed)
                // Below 0.9 is Relaxed, 0.9 to 1.1 inclusive is Natural, and 1.11 to 1.3 is
                // Snappy. Anything else falls to Rapid, including every speed above 1.3.
                val categoryText = when {
                    settings.speed < 0.9f -> " · Relaxed"
                    settings.speed in 0.9f..1.1f -> " · Natural"
                    settings.speed in 1.11f..1.3f -> " · Snappy"
                    else -> " · Rapid"
                }
                Text("$speedText$categoryText", color = accentColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }

        // Speed tuning slider
        Slider(
            value = settings.speed,
            onValueChange = onSpeedChange,
            valueRange = 0.75f..1.50f,
            steps = 14,
            colors = SliderDefaults.colors(
                thumbColor = accentColor,
                activeTrackColor = CyanGlow,
                inactiveTrackColor = ObsidianCardBorder
            ),
            modifier = Modifier
                .fillMaxWidth()
                .testTag("voice_speed_slider")
        )

        // Quick preset chips beneath slider
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // Each preset lies on the slider's 0.05 grid (0.75..1.50 with 14 steps gives 16
            // positions: 0.75, 0.80, …, 1.50), so picking a preset and then dragging stays on a
            // step.
            val presets = listOf(
                0.85f to "0.85x",
                1.00f to "1.0x",
                1.15f to "1.15x",
                1.30f to "1.3x"
            )
            // A preset shows as selected when the speed is within 0.04 of it. That is below the
            // 0.05 slider step, and the presets are 0.15 apart, so at most one chip lights up at a
            // time.
            presets.forEach { (p, label) ->
                val isSelected = abs(settings.speed - p) < 0.04f
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (isSelected) accentColor.copy(alpha = 0.20f) else ObsidianCard)
                        .border(1.dp, if (isSelected) accentColor else ObsidianCardBorder, RoundedCornerShape(6.dp))
                        .clickable { onSpeedChange(p) }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text(label, color = if (isSelected) accentColor else TextSecondary, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // The 1.5x quoted here matches the upper end of the slider's valueRange.
        Text(
            "Sample and live calls both follow this speed (up to 1.5x).",
            color = TextMuted,
            fontSize = 10.sp
        )
    }
}
