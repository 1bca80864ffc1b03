package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.VoiceTone
import com.example.model.VoiceTuningSettings
import com.example.ui.screens.LiveAppliedMarker
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary

// Tone-and-speed section of the voice settings list: the section header, the
// "use tone's suggested speed" switch and one selectable card per tone.
@Composable
private fun LazyItemScope.ToneCadenceSection(
    useToneSpeed: Boolean,
    accent: Color,
    liveAppliedSection: String?,
    onUseToneSpeedChange: (Boolean) -> Unit,
    settings: VoiceTuningSettings,
    onToneSelected: (VoiceTone) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight plus one-line ellipsis lets a long header shrink while the marker keeps its
            // full width.
            Text(
                "3. TONE & BEHAVIORAL CADENCE",
                modifier = Modifier.weight(1f),
                color = SapphireAura,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The marker lights only when liveAppliedSection is exactly "tone"; null or any other
            // section name hides it.
            LiveAppliedMarker(liveAppliedSection == "tone")
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(ObsidianCard)
                .border(1.dp, if (useToneSpeed) accent else ObsidianCardBorder, RoundedCornerShape(10.dp))
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight keeps the switch at its natural width; the texts wrap or ellipsize instead.
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text(
                    "Use tone's suggested speed",
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    if (useToneSpeed) "Picking a tone also sets its speed — the slider still works after"
                    else "Off — picking a tone never changes the speed",
                    color = TextMuted,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // The switch is controlled: checked always comes from useToneSpeed, so a tap does
            // nothing visible until the caller passes back the new value.
            Switch(
                checked = useToneSpeed,
                onCheckedChange = onUseToneSpeedChange,
                modifier = Modifier.testTag("tone_speed_toggle"),
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = accent
                )
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // One card per VoiceTone constant, in declaration order, so a new constant gets a card
            // here automatically. The test tag is built from tone.name, so renaming a constant
            // also renames its "tone_option_" tag.
            for (tone in VoiceTone.values()) {
                // At most one card is highlighted, since selection is an equality check against
                // settings.tone.
                val selected = settings.tone == tone
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            if (selected) 1.5.dp else 1.dp,
                            if (selected) accent else ObsidianCardBorder,
                            RoundedCornerShape(12.dp)
                        )
                        .clickable { onToneSelected(tone) }
                        .testTag("tone_option_" + tone.name),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (selected) accent.copy(alpha = 0.15f) else ObsidianCard
                    )
                ) {
                    Text(
                        tone.name,
                        modifier = Modifier.padding(12.dp),
                        color = if (selected) accent else TextPrimary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }

        Text(
            "Tone changes how she phrases things AND how the voice sounds on live calls — the ▶ sample previews the voice only, so it will not change. Call your line to hear it.",
            color = TextMuted,
            fontSize = 10.sp
        )
    }
}
