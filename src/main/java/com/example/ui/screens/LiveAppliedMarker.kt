/*
 * Draws a small rounded badge, bold 9sp emerald text on a 15%-alpha emerald fill, or draws nothing
 * at all when the flag is false.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.EmeraldGlow

/** Small "applied live" badge next to a setting the line has just taken; nothing when inactive. */
@Composable
fun LiveAppliedMarker(isActive: Boolean) {
    // Returning early emits no node, so callers can place the marker unconditionally and no empty
    // space is reserved when it is off.
    if (!isActive) return
    Text(
        "✓ APPLIED LIVE",
        color = EmeraldGlow,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(EmeraldGlow.copy(alpha = 0.15f))
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .testTag("live_applied_marker")
    )
}
