package com.example.ui.dialogs

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AgentVoice
import com.example.model.VoiceLanguage
import com.example.model.VoiceTuningSettings
import com.example.ui.screens.LiveAppliedMarker
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura

// Preview-toggle handlers and icons for the voice lists, and the speaking
// speed tuning item.

fun handleVoiceAction(isPlaying: Boolean, onStop: () -> Unit, onPreview: (String) -> Unit, voice: AgentVoice) {
    // The same tap toggles playback. While a preview plays, the tap only stops it and ignores
    // which voice was tapped.
    if (isPlaying) {
        onStop()
    } else {
        onPreview(voice.id)
    }
}

/**
 * The content description names the action a tap would take, not the current state.
 */
@Composable
fun previewIcon16(isPlaying: Boolean, tint: Color) {
    Icon(
        imageVector = if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
        contentDescription = if (isPlaying) "Stop" else "Preview",
        tint = tint,
        modifier = Modifier.size(16.dp)
    )
}

fun onVoiceTap(onSelect: (String) -> Unit, voice: AgentVoice) {
    onSelect(voice.id)
}

/**
 * Both arguments are Strings, so the order matters: language code first, then voice id. Swapping
 * them still compiles.
 */
fun onLanguageVoice(onSelect: (String, String) -> Unit, language: VoiceLanguage, voice: AgentVoice) {
    onSelect(language.code, voice.id)
}

/**
 * Unlike the plain list, the preview callback gets the whole voice object together with the
 * language code.
 */
fun handleLanguageVoice(isPlaying: Boolean, onStop: () -> Unit, onPreview: (String, AgentVoice) -> Unit, language: VoiceLanguage, voice: AgentVoice) {
    if (isPlaying) {
        onStop()
    } else {
        onPreview(language.code, voice)
    }
}

/**
 * This matches previewIcon16 except for the 14dp size.
 */
@Composable
fun previewIcon14(isPlaying: Boolean, tint: Color) {
    Icon(
        imageVector = if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
        contentDescription = if (isPlaying) "Stop" else "Preview",
        tint = tint,
        modifier = Modifier.size(14.dp)
    )
}

fun onLanguageVoiceTap(onSelect: (String, String) -> Unit, language: VoiceLanguage, voice: AgentVoice) {
    onSelect(language.code, voice.id)
}

fun LazyListScope.speedTuningItem(
    focusedParameter: String?,
    settings: VoiceTuningSettings,
    accentColor: Color,
    onVoiceIdSelected: (String) -> Unit
) {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "2. SPEAKING SPEED",
                    color = SapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
                // The marker shows only when focusedParameter is exactly "speed"; null or any
                // other key leaves it off.
                LiveAppliedMarker(focusedParameter == "speed")
            }

            // The border uses the card's 16dp corner shape so the outline follows the rounded
            // edges.
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ObsidianSurface),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp))
                    .testTag("voice_speed_tuning_card")
            ) {
                // This passes the Card's ColumnScope so the content can use column-scoped
                // modifiers.
                voiceSpeedCardContent(settings, accentColor, onVoiceIdSelected, this)
            }
        }
    }
}
