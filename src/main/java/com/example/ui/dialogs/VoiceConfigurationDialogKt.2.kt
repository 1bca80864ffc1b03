package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AgentVoice
import com.example.model.VoiceTuningSettings
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.CyanAccent

/**
 * Content of the voice configuration sheet: header with close and reset controls,
 * the scrollable studio sections and the footer with the voice test controls.
 */
@Composable
internal fun VoiceConfigurationContent(
    personaId: String,
    voices: List<AgentVoice>,
    accentColor: Color,
    voiceGroups: List<*>,
    selectedVoiceId: String,
    isPlaying: Boolean,
    playingVoiceId: String?,
    onSelectVoice: (String) -> Unit,
    onStopPlayback: () -> Unit,
    onPreviewVoice: (String) -> Unit,
    vendors: List<*>,
    vendorVoices: Map<*, *>,
    fetchingVendors: Set<*>,
    loadErrors: Map<*, *>,
    onPlayVoice: Function2<*, *, Unit>,
    onSelectVendorVoice: Function2<*, *, Unit>,
    tuningSettings: VoiceTuningSettings,
    onTuningChange: (VoiceTuningSettings) -> Unit,
    showAdvanced: Boolean,
    onToneChange: Function1<*, Unit>,
    onCadenceChange: Function1<*, Unit>,
    onDismiss: () -> Unit,
    onResetDefaults: () -> Unit,
    voicePickerState: MutableState<*>
) {
    // Only the LazyColumn carries weight(1f). The header and footer therefore keep their natural
    // height and stay on screen while the middle sections scroll.
    Column(modifier = Modifier.fillMaxSize()) {
        // Modern App Bar header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ObsidianSurface)
                .padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Test tags act as lookup keys, and renaming one breaks anything that finds the node
            // by that tag.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .size(40.dp)
                    .testTag("close_voice_config_btn")
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = "Close",
                    tint = TextPrimary
                )
            }
            // weight(1f) gives the titles only the space left after the fixed-size close and reset
            // buttons. The single-line ellipsis then keeps the header at one row height.
            Column(modifier = Modifier
                .weight(1f)
                .padding(start = 4.dp)
            ) {
                Text(
                    text = "AI Voice Studio & Acoustic Tuning",
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = "Profile, speed, cadence & tone settings",
                    color = TextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // "Reset to defaults" control at the end of the header.
            TextButton(
                onClick = onResetDefaults,
                modifier = Modifier
                    .testTag("reset_voice_defaults_btn"),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text(
                    text = "Reset to defaults",
                )
            }
        }

        HorizontalDivider(color = ObsidianCardBorder)

        // Live-save caption.
        Text(
            text = "Changes save to your line as you make them — they apply from the next call",
            color = TextMuted,
            fontSize = 10.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .testTag("studio_live_caption")
        )

        // Main tuning stack: voice library, tempo and tone sections.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Each section is a single item, so the LazyColumn lays out three children, spaced
            // 20.dp apart.
            item {
                // All arguments are positional and several are star-projected, so the compiler
                // will accept many reorderings. The order must track VoiceLibraryItem's parameter
                // list exactly.
                VoiceLibraryItem(
                    vendors, voices, personaId, accentColor, voicePickerState, voiceGroups,
                    selectedVoiceId, isPlaying, playingVoiceId, onSelectVoice, onStopPlayback,
                    onPreviewVoice, vendorVoices, fetchingVendors, loadErrors, onPlayVoice,
                    onSelectVendorVoice
                )
            }
            item {
                // Tuning edits flow back only through onTuningChange. This composable never
                // mutates tuningSettings itself.
                VoiceTempoItem(personaId, tuningSettings, accentColor, onTuningChange)
            }
            item {
                // The order here differs from this function's own parameters, with showAdvanced
                // first. onToneChange and onCadenceChange share the type Function1<*, Unit>, so
                // swapping them would still compile.
                VoiceToneItem(showAdvanced, accentColor, personaId, onToneChange, tuningSettings, onCadenceChange)
            }
        }

        // Action footer with the voice test panel.
        HorizontalDivider(color = ObsidianCardBorder)
        // The footer sits outside the LazyColumn, so the status row and test buttons remain
        // visible at any scroll position.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(ObsidianSurface)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Only `voices` is searched, so a selected id that is missing from that list leaves
            // this null. The footer then shows the fallback "voice" or "Voice" instead of a name.
            // `find` returns the first match if ids repeat.
            val selectedVoice = voices.find { it.id == selectedVoiceId }

            // Status display
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(ObsidianCard)
                    .border(
                        1.dp, 
                        if (isPlaying) accentColor.copy(alpha = 0.5f) else ObsidianCardBorder, 
                        RoundedCornerShape(10.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only isPlaying drives this footer state, including the waveform, the border
                    // tint, the button colours and the label. playingVoiceId is not read here.
                    if (isPlaying) {
                        // Sound meter while a voice is playing
                        EqualizerMiniWaveform()
                    } else {
                        Icon(
                            imageVector = Icons.Default.VolumeUp,
                            contentDescription = "Sound",
                            tint = accentColor,
                            modifier = Modifier.size(16.dp)
                        )
                    }
                    // Speed prints with two decimals, so 1.0 shows as "1.00x" and 1.255 rounds to
                    // about "1.26x". `String.format` without a locale uses the device default, so
                    // some locales print a comma, as in "1,25x".
                    Text(
                        text = if (isPlaying) {
                            "Playing ${selectedVoice?.name ?: "voice"} at ${String.format("%.2fx", tuningSettings.speed)}…"
                        } else {
                            "${selectedVoice?.name ?: "Voice"} · ${String.format("%.2fx", tuningSettings.speed)} · ${tuningSettings.tone.displayName}"
                        },
                        color = if (isPlaying) accentColor else TextSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                
                // Test button for the selected voice with the current tuning
                Button(
                    onClick = { previewSelectedVoice(onPreviewVoice, selectedVoiceId) },
                    modifier = Modifier.testTag("test_tuned_voice_btn"),
                    shape = RoundedCornerShape(6.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isPlaying) accentColor else ObsidianCard,
                        contentColor = if (isPlaying) Color.White else TextPrimary
                    ),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) {
                    // The label takes isPlaying, so the same button presents different text while
                    // audio is playing.
                    TestTunedVoiceLabel(isPlaying)
                }
            }

            // Explicit control to listen to the line's greeting
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // This routes through the same onPreviewVoice callback as the test button above.
                // It passes no voice id and no tuning values.
                Button(
                    onClick = { playLineGreeting(onPreviewVoice) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .testTag("hear_my_line_btn_studio"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CyanAccent,
                        contentColor = Color.Black
                    )
                ) {
                    Text(
                        text = "Hear my line"
                    )
                }
                Text(
                    text = "Plays your greeting exactly as callers hear it — same engine as your phone line.",
                    color = TextMuted,
                    fontSize = 10.sp
                )
            }
        }
    }
}
