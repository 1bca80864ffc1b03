package com.example.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.VoiceTone
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

// This file holds one part of VoiceConfigurationDialog: the composable that draws
// a single voice tone card, plus two small callback helpers.

@Composable
private fun ColumnScope.ToneCardContent(selected: Boolean, selectedColor: Color, tone: VoiceTone, speedSelected: Boolean) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the text block take only the width left after the check icon, so long
        // names or descriptions never push the icon off the card.
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = tone.emoji, fontSize = 18.sp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The name is capped at one line with an ellipsis, while the description below may
                // wrap freely.
                Text(
                    text = tone.displayName,
                    color = if (selected) selectedColor else TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(text = tone.description, color = TextSecondary, fontSize = 11.sp, lineHeight = 15.sp)
                // Its colour follows speedSelected, not selected, so the speed hint can be
                // highlighted on a card that is not the chosen tone.
                Text(text = "suggested speed ${tone.suggestedSpeed}×", color = if (speedSelected) selectedColor else TextMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Drawn only when selected; SpaceBetween keeps it at the trailing edge.
        if (selected) Icon(imageVector = Icons.Default.CheckCircle, contentDescription = "Selected", modifier = Modifier.size(18.dp), tint = selectedColor)
    }
}

/**
 * Forwards the tone to the callback unchanged.
 */
internal fun onToneSelected(onSelectTone: (VoiceTone) -> Unit, tone: VoiceTone) = onSelectTone(tone)
internal fun onNameChanged(onNameChange: (String) -> Unit, value: String) = onNameChange(value)
