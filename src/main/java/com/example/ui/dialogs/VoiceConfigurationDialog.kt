package com.example.ui.dialogs

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.AgentVoice
import com.example.model.VoiceLanguage
import com.example.model.VoiceTone
import com.example.model.VoiceTuningSettings
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground

@Composable
fun VoiceConfigurationDialog(
    availableVoices: List<AgentVoice>,
    selectedVoiceId: String,
    voiceTuning: VoiceTuningSettings,
    isPreviewing: Boolean,
    previewingVoiceId: String?,
    onSelectVoice: (String) -> Unit,
    onUpdateSpeed: (Float) -> Unit,
    onUpdateTone: (VoiceTone) -> Unit,
    onPlayPreview: (String) -> Unit,
    onResetDefaults: () -> Unit,
    onDismiss: () -> Unit,
    favoriteVoiceIds: Set<String> = emptySet(),
    onRefresh: () -> Unit = {},
    availableLanguages: List<VoiceLanguage> = emptyList(),
    voicesByLanguage: Map<String, List<AgentVoice>> = emptyMap(),
    languageLabels: Map<String, String> = emptyMap(),
    onSelectLanguage: (String, String) -> Unit = { _, _ -> },
    onVoiceSelected: (String, AgentVoice) -> Unit = { _, _ -> },
    isSaveEnabled: Boolean = false,
    onToggleAutoplay: (Boolean) -> Unit = {  },
    subtitle: String? = null
) {
    // Held with remember, so the filter resets to "All" each time the dialog leaves and re-enters
    // composition.
    var genderFilter by remember { mutableStateOf("All") } // "All", "Male", "Female"

    // Recomputed only when the filter or the voice list changes. Gender matching ignores case, so
    // "male" and "MALE" both pass the "Male" filter. Any filter value other than "Male" or
    // "Female" returns the full list unchanged, and an empty input gives an empty result.
    val filteredVoices = remember(genderFilter, availableVoices) {
        when(genderFilter) {
            "Male" -> availableVoices.filter { it.gender.equals("Male", ignoreCase = true) }
            "Female" -> availableVoices.filter { it.gender.equals("Female", ignoreCase = true) }
            else -> availableVoices
        }
    }

    val colors = LocalAppColors.current
    val accentCyan = colors.primaryAccent
    
    // Turning off the platform default width lets the Surface's fillMaxSize cover the whole window
    // instead of the narrower default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The tag lets UI tests find the dialog root. The button's tag does the same for the Save
        // action.
        Surface(
            modifier = Modifier.fillMaxSize().testTag("voice_configuration_dialog"),
            color = ObsidianBackground
        ) {
            // Read here during composition because composition locals cannot be read inside the
            // Save button's click lambda, which runs outside composition.
            val context = LocalContext.current
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // As the first child it adds 16dp of top space, and the column's 24dp spacing then
                // comes before the header.
                Spacer(modifier = Modifier.height(16.dp))

                // 1. Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Back Button
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .background(Color.White.copy(alpha = 0.05f), androidx.compose.foundation.shape.CircleShape)
                            .size(40.dp)
                    ) {
                        // The auto-mirrored arrow flips in right-to-left layouts, and the "Back"
                        // description is what screen readers announce for this button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White, modifier = Modifier.size(20.dp))
                    }

                    // Voice logo
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Decorative, so the null description keeps screen readers from announcing
                        // it.
                        Icon(Icons.Default.RecordVoiceOver, contentDescription = null, tint = accentCyan, modifier = Modifier.size(24.dp))
                    }

                    // Weight gives this title block all the width left after the 40dp back button,
                    // the 44dp logo and the 12dp gaps, so a long subtitle wraps instead of pushing
                    // the icons.
                    Box(modifier = Modifier.weight(1f)) {
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            Text(
                                text = "Voice Settings",
                                style = MaterialTheme.typography.titleLarge.copy(
                                    fontWeight = FontWeight.Bold,
                                    color = com.example.ui.theme.utils.ColorUtils.getLocalTextPrimary()
                                )
                            )
                            // Omitted when null. An empty string still adds a line with its 2dp
                            // top padding.
                            if (subtitle != null) {
                                Text(
                                    text = subtitle,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = com.example.ui.theme.utils.ColorUtils.getLocalTextMuted().copy(alpha = 0.8f),
                                    modifier = Modifier.padding(top = 2.dp)
                                )
                            }
                        }
                    }
                }


                // 3. Tone Picker
                ToneSelector(
                voiceTuning = AgentVoice(
                    id = "tone_eval_voice",
                    name = "tone_eval_voice",
                    styles = initialVoiceStyles(voiceTuning.currentTone, voiceTuning.speed)
                ),
                accentColor = accentCyan,
                onStyleSelected = { onUpdateTone(it) }
            )

                // 4. Configuration Preview & Action
                Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(16.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp))
                    .padding(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Weight lets the speed card take the width the Save button does not use, so
                    // the button keeps its natural size.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(12.dp))
                            .border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(12.dp))
                            .padding(12.dp)
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Decorative, with no description. The label text beside it
                                // carries the meaning.
                                Icon(Icons.Default.Shuffle, contentDescription = null, tint = accentCyan, modifier = Modifier.size(12.dp))
                                Text("Speed Preference", style = MaterialTheme.typography.labelMedium, color = accentCyan, fontWeight = FontWeight.Bold)
                            }
                            Text(
                                text = "Normal (1.0x)",
                                style = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Bold,
                                color = com.example.ui.theme.utils.ColorUtils.getLocalTextPrimary()
                            )
                            Text(
                                text = "Optimal for general rotation",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.White.copy(alpha = 0.5f)
                            )
                        }
                    }

                    // The toast shows at most the first 8 characters of the id. A shorter id is
                    // shown whole, and an empty id shows nothing after the colon. The toast is
                    // shown before onDismiss, so the message is already queued when the dialog
                    // closes.
                    Button(
                        onClick = {
                            Toast.makeText(context, "VoiceProfile ID Saved: ${selectedVoiceId.take(8)}", Toast.LENGTH_SHORT).show()
                            onDismiss()
                        },
                        modifier = Modifier
                            .shadow(
                                elevation = 8.dp,
                                shape = RoundedCornerShape(8.dp),
                                ambientColor = accentCyan.copy(alpha = 0.3f),
                                spotColor = accentCyan.copy(alpha = 0.5f)
                            )
                            .border(
                                1.dp,
                                Brush.linearGradient(
                                    colors = listOf(accentCyan.copy(alpha = 0.5f), Color.Transparent)
                                ),
                                RoundedCornerShape(8.dp)
                            )
                            .testTag("settings_save_changes_button"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accentCyan.copy(alpha = 0.15f),
                            contentColor = accentCyan
                        ),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        // No description, because the "SAVE" text in the same button already names
                        // the action.
                        Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(14.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("SAVE", fontWeight = FontWeight.Bold, fontSize = 12.sp)
                    }
                }
            }
            }
        }
    }
}

/**
 * Maps the tone to a one-element style list for the tone picker. Ids run 1 to 4 in declaration
 * order, and any tone not listed falls back to the "Natural" style with id 1. The result depends
 * only on the tone; equal tones give equal lists.
 */
fun initialVoiceStyles(tone: com.example.model.VoiceTone, speed: Float): List<com.example.model.VoiceStyle> {
    return when(tone) {
        com.example.model.VoiceTone.NATURAL -> listOf(com.example.model.VoiceStyle(1, "Natural", "natural"))
        com.example.model.VoiceTone.FRIENDLY -> listOf(com.example.model.VoiceStyle(2, "Friendly", "friendly"))
        com.example.model.VoiceTone.PROFESSIONAL -> listOf(com.example.model.VoiceStyle(3, "Professional", "professional"))
        com.example.model.VoiceTone.CALM -> listOf(com.example.model.VoiceStyle(4, "Calm", "calm"))
        else -> listOf(com.example.model.VoiceStyle(1, "Natural", "natural"))
    }
}
