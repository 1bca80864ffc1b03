package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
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

import com.example.model.AgentVoice
import com.example.model.VoiceLanguage
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel

private class CourtneyLanguageItem(
    private val items: List<AgentVoice>,
    private val currentId: String?,
    private val uiState: AppUiState,
    private val viewModel: AppViewModel,
    private val vl: VoiceLanguage,
    private val accent: Color,
    private val explicitPick: String?,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, idx: Int) {
        // idx must be a valid index into items, or this throws.
        val voice = items[idx]
        // With a null currentId, no row is highlighted.
        val isAgentDefault = voice.id == currentId
        // Both checks are needed: the flag alone would show Stop on every row while any sample
        // plays, and the id alone would keep Stop on this row after playback ends.
        val isPreviewing = uiState.isPlayingVoicePreview && uiState.activePreviewVoiceId == voice.id

        val bg = if (isAgentDefault) CyanAccent.copy(alpha = 0.2f) else ObsidianCard
        val border = if (isAgentDefault) CyanAccent else ObsidianCardBorder
        // Test tags include the language code, so the same voice listed under two languages gets
        // distinct tags.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(bg)
                .border(1.dp, border, RoundedCornerShape(8.dp))
                .clickable { selectVoice(viewModel, vl, voice) }
                .padding(horizontal = 8.dp, vertical = 6.dp)
                .testTag("lang_voice_${vl.code}_${voice.id}"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has its own clickable, so a tap on it starts or stops the sample without
            // also selecting the voice through the row's clickable.
            Icon(
                imageVector = if (isPreviewing) Icons.Default.Stop else Icons.Default.PlayArrow,
                contentDescription = if (isPreviewing) "Stop sample" else "Play sample",
                modifier = Modifier
                    .size(14.dp)
                    .clickable { previewVoice(isPreviewing, viewModel, voice, vl) }
                    .testTag("lang_sample_${vl.code}_${voice.id}"),
                tint = if (isAgentDefault) accent else TextMuted,
            )
            Text(
                text = voice.name, color = if (isAgentDefault) accent else TextSecondary,
                fontSize = 11.sp, fontWeight = if (isAgentDefault) FontWeight.Bold else FontWeight.Medium
            )
            // The AUTO badge shows only while no explicit pick exists; once one is set,
            // "Automatic" voices lose the badge.
            if (voice.tags.contains("Automatic") && explicitPick == null) Text(
                "AUTO",
                color = SapphireAura,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
