package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.example.model.AgentVoice
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianMidnight
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Dialog for picking a speech voice from a fixed preset list. It shows the active voice with
 * optional Reset and Preview actions. Selection is reported through onSelect and never held here,
 * so the highlighted row changes only when the caller passes a new currentVoice.
 */
@Composable
fun VoiceConfigurationDialog(
    currentVoice: AgentVoice,
    onDismiss: () -> Unit,
    onSelect: (AgentVoice) -> Unit,
    onPreview: (() -> Unit)?,
    onPreviewVoice: ((AgentVoice) -> Unit)?,
    onResetDefault: (() -> Unit)?,
    accent: Color
) {
    // Holds the id of the voice whose preview spinner is shown. Only the header preview button
    // sets it, and every close path clears it. So it is either null or currentVoice.id, and it is
    // non-null only when onPreview is non-null.
    var currentlyPlayingVoiceId by remember { mutableStateOf<String?>(null) }

    // Clear the preview state when the dialog leaves composition
    DisposableEffect(Unit) {
        onDispose {
            currentlyPlayingVoiceId = null
        }
    }

    // Remembered without keys, so the presets are built once and survive recompositions. Rows are
    // matched to currentVoice by id, so ids must be unique. If currentVoice.id matches no preset,
    // no row is selected, but the header card still shows that voice.
    val availableVoices = remember {
        listOf(
            AgentVoice(
                id = "elara",
                name = "Elara (Kore)",
                gender = "Female",
                accent = "Soft Ethereal",
                description = "Gentle, soft, and melodic elven lilt. Supports subtle music or sound cues naturally.",
                geminiModelName = "Kore",
                tags = listOf("Gentle", "Melodic")
            ),
            AgentVoice(
                id = "thorne",
                name = "Thorne (Charon)",
                gender = "Male",
                accent = "Deep Booming Baritone",
                description = "Commanding, powerful, and resonant. Perfect for fierce Kael'dras instructors and drill sergeants.",
                geminiModelName = "Charon",
                tags = listOf("Powerful", "Drill Sergeant")
            ),
            AgentVoice(
                id = "kael",
                name = "Kael (Puck)",
                gender = "Male",
                accent = "Charismatic Cheeky Agent",
                description = "Witty, fast-paced, and charismatic. Ideally suited for superhuman cyber-agents and trickster magic spells.",
                geminiModelName = "Puck",
                tags = listOf("Witty", "Cheeky")
            ),
            AgentVoice(
                id = "nebula",
                name = "Nebula (Aoede)",
                gender = "Female",
                accent = "Futuristic Synthetic AI",
                description = "Crisp, understated, cold, and calculated. Perfect for neural network synchronization interfaces.",
                geminiModelName = "Aoede",
                tags = listOf("Synthetic", "Cold")
            ),
            AgentVoice(
                id = "rune",
                name = "Rune (Elodie)",
                gender = "Female",
                accent = "Formal Tutor Osirian Accent",
                description = "Melancholic, deep poet with formal Osirian clarity. Best for Masters of Whisper & Sound chat channels.",
                geminiModelName = "Elodie",
                tags = listOf("Melancholic", "Wrecker")
            )
        )
    }

    // Remembered so the scroll position survives recomposition. Five cards can exceed the dialog
    // height on short screens.
    val scrollState = rememberScrollState()

    // Back press and outside taps come through here, as set in DialogProperties. The preview state
    // is cleared before the caller is told to dismiss.
    AlertDialog(
        onDismissRequest = {
            currentlyPlayingVoiceId = null
            onDismiss()
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        ),
        modifier = Modifier
            .fillMaxWidth(0.95f)
            .widthIn(max = 512.dp)
            .testTag("voice_config_dialog"),
        containerColor = ObsidianMidnight,
        shape = RoundedCornerShape(16.dp),
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Decorative icon, so it has no content description and TalkBack reads only the
                // title.
                Icon(
                    imageVector = Icons.Default.RecordVoiceOver,
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The weight pushes the close button to the far edge, whatever the title's length.
                Text(
                    text = "Agent Voice Interface",
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // This runs the same clear-then-dismiss sequence as onDismissRequest and the DONE
                // button, so every exit leaves no spinner state behind.
                IconButton(
                    onClick = {
                        currentlyPlayingVoiceId = null
                        onDismiss()
                    },
                    modifier = Modifier
                        .size(24.dp)
                        .background(Color.Black.copy(alpha = 0.3f), CircleShape)
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close Dialog",
                        tint = TextMuted,
                        modifier = Modifier.size(14.dp)
                    )
                }
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth().verticalScroll(scrollState)) {
                Text(
                    text = "Configure a character or actor voice or preview sample speech output:",
                    color = TextSecondary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(bottom = 10.dp)
                )

                // Selected Voice card
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .testTag("current_voice_card_preview")
                        .clip(RoundedCornerShape(12.dp))
                        .background(ObsidianSurface)
                        .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(12.dp)),
                    colors = CardDefaults.cardColors(containerColor = Color.Transparent)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weight lets long voice names wrap instead of pushing the Reset and
                        // Preview buttons off the card.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Active Speech Engine",
                                color = accent,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = "${currentVoice.name} (${currentVoice.geminiModelName})",
                                color = TextPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = currentVoice.accent,
                                color = TextSecondary,
                                fontSize = 10.sp
                            )
                        }

                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Reset Voice button
                            if (onResetDefault != null) {
                                // Shown only when the caller supplies a reset action. The reset
                                // result arrives back as a new currentVoice.
                                TextButton(
                                    onClick = onResetDefault,
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                                    modifier = Modifier
                                        .height(28.dp)
                                        .testTag("btn_reset_voice_default")
                                ) {
                                    Text(text = "Reset", fontSize = 11.sp, color = TextMuted)
                                }
                            }
                            // Preview Voice button
                            if (onPreview != null) {
                                // Marks the current voice as playing before starting playback, so
                                // the spinner appears on the next frame. Both this button and the
                                // matching preset row's button show it, because both compare
                                // against currentVoice.id.
                                IconButton(
                                    onClick = {
                                        currentlyPlayingVoiceId = currentVoice.id
                                        onPreview()
                                    },
                                    modifier = Modifier
                                        .size(32.dp)
                                        .background(ObsidianSurface, CircleShape)
                                        .clip(CircleShape)
                                        .testTag("btn_preview_current_voice")
                                ) {
                                    // This stays a spinner until the dialog closes, because
                                    // nothing shown here clears the id after playback.
                                    if (currentlyPlayingVoiceId == currentVoice.id) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(14.dp),
                                            color = accent,
                                            strokeWidth = 2.dp
                                        )
                                    } else {
                                        Icon(
                                            imageVector = Icons.Default.RecordVoiceOver,
                                            contentDescription = "Test Voice Speed",
                                            tint = accent,
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                Text(
                    text = "Available Gemini TTS Presets",
                    color = TextMuted,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 4.dp, bottom = 6.dp)
                )

                // A plain loop, not a lazy list, because the list has a fixed five entries and
                // sits inside a verticalScroll column.
                for (voice in availableVoices) {
                    // Selection compares ids, not whole objects, so a currentVoice with the same
                    // id but other fields still highlights the preset.
                    val isSelected = currentVoice.id == voice.id
                    // This can be true only for the row whose id equals currentVoice.id, per the
                    // rule on currentlyPlayingVoiceId.
                    val isPreviewing = currentlyPlayingVoiceId == voice.id

                    // The clip comes before the background so the tint is rounded. The border is
                    // drawn last, on top. The card container is transparent so this modifier
                    // background is not covered.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp)
                            .testTag("voice_preset_${voice.id}")
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (isSelected) accent.copy(alpha = 0.1f) else Color.Transparent)
                            .border(
                                1.dp,
                                if (isSelected) accent.copy(alpha = 0.8f) else ObsidianCardBorder,
                                RoundedCornerShape(10.dp)
                            ),
                        colors = CardDefaults.cardColors(containerColor = Color.Transparent)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Gender icon
                                Box(
                                    modifier = Modifier
                                        .size(38.dp)
                                        .clip(CircleShape)
                                        .background(if (isSelected) accent else ObsidianCardBorder),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // Only a case-insensitive "Female" picks the Face icon. Any
                                    // other value, including an empty string, falls back to
                                    // RecordVoiceOver.
                                    Icon(
                                        imageVector = if (voice.gender.equals("Female", ignoreCase = true)) Icons.Default.Face else Icons.Default.RecordVoiceOver,
                                        contentDescription = voice.gender,
                                        tint = if (isSelected) Color.White else TextSecondary,
                                        modifier = Modifier.size(20.dp)
                                    )
                                }

                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                                    ) {
                                        Text(
                                            text = voice.name,
                                            color = if (isSelected) accent else TextPrimary,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                        // Only the first tag is shown as a chip. A voice with an
                                        // empty tag list gets no chip.
                                        val primaryTag = voice.tags.firstOrNull()
                                        if (primaryTag != null) {
                                            Box(
                                                modifier = Modifier
                                                    .clip(RoundedCornerShape(4.dp))
                                                    .background(if (isSelected) accent.copy(alpha = 0.2f) else ObsidianSurface)
                                                    .padding(horizontal = 5.dp, vertical = 1.dp)
                                            ) {
                                                Text(
                                                    text = primaryTag,
                                                    color = if (isSelected) accent else TextMuted,
                                                    fontSize = 9.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            }
                                        }
                                    }
                                    // This stays one line with an ellipsis, so every row keeps the
                                    // same height. For example, "Soft Ethereal · Gentle, soft, …"
                                    // is cut to fit the width.
                                    Text(
                                        text = "${voice.accent} · ${voice.description}",
                                        color = TextSecondary,
                                        fontSize = 11.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }

                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Preview audio button
                                IconButton(
                                    onClick = {
                                        if (isPreviewing) {
                                            // This branch is reached only on the current voice's
                                            // row, so onPreview replays that voice. The ?. guard
                                            // keeps the call a no-op if the callback is absent.
                                            onPreview?.invoke()
                                        } else {
                                            // This does not set currentlyPlayingVoiceId, so
                                            // previews of other presets never show a spinner. If
                                            // onPreviewVoice is null, the tap does nothing.
                                            onPreviewVoice?.invoke(voice)
                                        }
                                    },
                                    modifier = Modifier
                                        .size(34.dp)
                                        .clip(CircleShape)
                                        .background(ObsidianSurface)
                                        .border(1.dp, if (isPreviewing) accent.copy(alpha = 0.6f) else ObsidianCardBorder, CircleShape)
                                        .testTag("preview_voice_${voice.id}")
                                ) {
                                    // The spinner replaces the play icon inside the same 34dp
                                    // button, so the row layout does not shift.
                                    if (isPreviewing) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(14.dp),
                                            color = accent,
                                            strokeWidth = 2.dp
                                        )
                                    } else {
                                        Icon(
                                            imageVector = Icons.Default.PlayArrow,
                                            contentDescription = "Preview Voice",
                                            tint = accent,
                                            modifier = Modifier.size(16.dp)
                                        )
                                    }
                                }

                                // Radio button
                                RadioButton(
                                    selected = isSelected,
                                    onClick = { onSelect(voice) },
                                    colors = RadioButtonDefaults.colors(
                                        selectedColor = accent,
                                        unselectedColor = ObsidianCardBorder
                                    )
                                )
                            }
                        }
                    }
                }

                // Bottom breathing room so the last card's border is not flush against the
                // dialog's button row.
                Spacer(modifier = Modifier.height(8.dp))
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    currentlyPlayingVoiceId = null
                    onDismiss()
                },
                modifier = Modifier
                    .background(accent.copy(alpha = 0.15f), RoundedCornerShape(8.dp))
                    .height(36.dp)
                    .testTag("btn_close_voice_dialog")
            ) {
                Text(
                    text = "DONE",
                    color = accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    )
}
