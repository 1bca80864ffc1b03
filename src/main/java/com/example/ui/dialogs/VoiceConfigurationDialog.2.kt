package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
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
import com.example.model.VoiceLanguage
import com.example.ui.screens.LiveAppliedMarker
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

// This file holds part of the VoiceConfigurationDialog logic: the body of one lazy item that lays out
// the voice category filter chips, the voice cards and the language sections. It uses these members
// declared elsewhere in the class:
//   voiceConfigurationDialog_9(state: MutableState<String>): String
//   voiceConfigurationDialog_10(state: MutableState<String>, value: String)
//   @Composable ColumnScope.voiceConfigurationDialog_100_99_98_86_85_58_57_41_40_39(isSelected: Boolean, selectionAccent: Color, voice: AgentVoice, isPlaying: Boolean, onStopSample: () -> Unit, onPlaySample: (String) -> Unit, onSelectVoice: (String) -> Unit)
//   voiceConfigurationDialog_100_99_98_86_85_58_57_56_55_54_44_43(onSelect: (VoiceLanguage, AgentVoice) -> Unit, language: VoiceLanguage, voice: AgentVoice)
//   voiceConfigurationDialog_100_99_98_86_85_58_57_56_55_54_53_49_48(isPlaying: Boolean, onStopSample: () -> Unit, onPlaySample: (VoiceLanguage, AgentVoice) -> Unit, language: VoiceLanguage, voice: AgentVoice)
//   voiceConfigurationDialog_100_99_98_86_85_58_57_56_55_54_53_52_51(onSelect: (VoiceLanguage, AgentVoice) -> Unit, language: VoiceLanguage, voice: AgentVoice)
//   @Composable voiceConfigurationDialog_100_99_98_86_85_58_57_56_55_54_53_50(isPlaying: Boolean, selectionAccent: Color)
/**
 * Voice profile step: gender filter chips, the voice cards and the per-language voice rows
 * with their sample buttons.
 */
@Composable
internal fun LazyItemScope.voiceConfigurationDialog_100_99_98_86_85_58(
    languages: List<VoiceLanguage>,
    allVoices: List<AgentVoice>,
    activeVoiceRowKey: String,
    selectionAccent: Color,
    genderFilterState: MutableState<String>,
    filteredVoices: List<AgentVoice>,
    currentVoiceId: String,
    isSampling: Boolean,
    sampledVoiceId: String,
    onSelectVoice: (String) -> Unit,
    onStopSample: () -> Unit,
    onPlaySample: (String) -> Unit,
    voicesByLocale: Map<String, List<AgentVoice>>,
    activatedLanguageRows: Set<String>,
    localeVoiceIds: Map<String, String>,
    onSelectLanguageVoice: (VoiceLanguage, AgentVoice) -> Unit,
    onPlayLanguageSample: (VoiceLanguage, AgentVoice) -> Unit
) {
    // Step 1: Select AI Voice
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // SpaceBetween pushes the voice count to the trailing edge, while the title
                    // and the marker stay grouped at the start.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                        Text(
                            text = "1. SELECT VOICE PROFILE",
                            color = SapphireAura,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        // The marker is active only when the key is exactly "voice". Language rows
                        // use their own "voice_<code>" keys, so at most one of these markers is
                        // active at a time.
                        LiveAppliedMarker(isActive = activeVoiceRowKey == "voice")
                        }
                        // The count uses allVoices, not filteredVoices, so it stays the same when
                        // the gender filter changes.
                        Text(
                            text = "${allVoices.size} Neural Voices",
                            color = TextSecondary,
                            fontSize = 11.sp
                        )
                    }

                    // Gender Filter Tabs
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The chip labels double as the stored filter values. A chip shows as
                        // selected only when the state string equals its label exactly, case
                        // included. This row only reads and writes that state; the cards below
                        // come from the filteredVoices passed in.
                        listOf("All", "Female", "Male").forEach { tab ->
                            val isSelected = voiceConfigurationDialog_9(genderFilterState) == tab
                            FilterChip(
                                selected = isSelected,
                                onClick = { voiceConfigurationDialog_10(genderFilterState, tab) },
                                label = { Text(text = tab, fontSize = 11.sp) },
                                colors = FilterChipDefaults.filterChipColors(
                                    containerColor = ObsidianCard,
                                    labelColor = TextSecondary,
                                    selectedContainerColor = selectionAccent.copy(alpha = 0.2f),
                                    selectedLabelColor = selectionAccent
                                ),
                                border = FilterChipDefaults.filterChipBorder(
                                    enabled = true,
                                    selected = isSelected,
                                    borderColor = ObsidianCardBorder,
                                    selectedBorderColor = selectionAccent,
                                    selectedBorderWidth = 1.dp
                                )
                            )
                        }
                    }

                    // Card View List
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The placeholder stands in for an empty filter result. The forEach below
                        // then renders nothing, so the two never show together.
                        if (filteredVoices.isEmpty()) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(ObsidianCard)
                                    .border(1.dp, ObsidianCardBorder, RoundedCornerShape(14.dp))
                                    .padding(12.dp),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    text = "No voices in this category",
                                    color = TextSecondary,
                                    fontSize = 12.sp
                                )
                            }
                        }

                        filteredVoices.forEach { voice ->
                            val isVoiceSelected = voice.id == currentVoiceId
                            // A matching sampledVoiceId alone does not mark a card as playing;
                            // isSampling must also be true. sampledVoiceId is shared with the
                            // language rows below, so a voice that appears in both places shows as
                            // playing in both.
                            val isVoicePlaying = isSampling && sampledVoiceId == voice.id

                            val voiceShape = RoundedCornerShape(14.dp)
                            // The selected background always uses CyanGlow, whatever
                            // selectionAccent is. Only the border and the text pick up the accent.
                            val voiceBgColor = if (isVoiceSelected) CyanGlow.copy(alpha = 0.12f) else ObsidianCard
                            val voiceBorderColor = if (isVoiceSelected) selectionAccent else ObsidianCardBorder

                            // The border is drawn with the same voiceShape that is passed as the
                            // card's shape, so the outline follows the card's rounded corners.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(1.dp, voiceBorderColor, voiceShape)
                                    .clickable { onSelectVoice(voice.id) }
                                    .testTag("voice_card_${voice.id}"),
                                shape = voiceShape,
                                colors = CardDefaults.cardColors(containerColor = voiceBgColor)
                            ) {
                                voiceConfigurationDialog_100_99_98_86_85_58_57_41_40_39(
                                    isVoiceSelected,
                                    selectionAccent,
                                    voice,
                                    isVoicePlaying,
                                    onStopSample,
                                    onPlaySample,
                                    onSelectVoice
                                )
                            }
                        }
                    }

                    // The header depends only on languages being non-empty. Languages without
                    // voices are skipped below, so the header can appear with no rows under it.
                    if (languages.isNotEmpty()) {
                        Text(
                            text = "VOICES BY LANGUAGE",
                            modifier = Modifier.padding(top = 8.dp),
                            color = SapphireAura,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    }
                    languages.forEach { language ->
                        val langVoices = voicesByLocale[language.code] ?: emptyList()
                        if (langVoices.isNotEmpty()) {
                            // Activation is checked by rowName, while voice lookups and the marker
                            // key use language.code. Each map or set must be keyed the same way as
                            // the field read here.
                            val languageActivated = language.rowName in activatedLanguageRows
                            val preferredDefaultForLang = localeVoiceIds[language.code]
                            // When localeVoiceIds has no entry for this language, the first voice
                            // in the list is treated as selected, so one row is always
                            // highlighted. first() cannot throw here because the check above
                            // ensures langVoices is not empty.
                            val resolvedPreferredDefault =
                                preferredDefaultForLang ?: langVoices.first().id
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = language.nativeLabel,
                                        color = TextPrimary,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        text = "on ${language.rowName} calls",
                                        color = TextMuted,
                                        fontSize = 10.sp
                                    )
                                    // The key is "voice_" plus language.code, next to the plain
                                    // "voice" key of the header. Whatever sets activeVoiceRowKey
                                    // must use exactly these strings for a marker to light up.
                                    LiveAppliedMarker(
                                        isActive = activeVoiceRowKey == "voice_${language.code}"
                                    )
                                }
                                // The hint only informs the user. The voice rows below still
                                // render and stay selectable when the language is not activated.
                                if (!languageActivated) {
                                    Text(
                                        text = "Turn on ${language.rowName} in Supported Languages (Voice page) to use it on your line",
                                        color = TextMuted,
                                        fontSize = 10.sp
                                    )
                                }
                                langVoices.forEach { voice ->
                                    val isSelected = voice.id == resolvedPreferredDefault
                                    // This uses the same rule as the card list: isSampling gates
                                    // the id match. The row's isPlaying drives both the sample
                                    // button's border and its icon.
                                    val isPlaying = isSampling && sampledVoiceId == voice.id
                                    val rowBg = if (isSelected) CyanGlow.copy(alpha = 0.12f) else ObsidianCard
                                    val rowBorder = if (isSelected) selectionAccent else ObsidianCardBorder
                                    // Modifier order matters here. clip comes before background so
                                    // the fill is rounded. clickable comes before padding, so the
                                    // padded area is part of the tap target. The 12dp start
                                    // padding against 2dp on the other sides leaves the trailing
                                    // controls close to the edge.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(rowBg)
                                            .border(1.dp, rowBorder, RoundedCornerShape(10.dp))
                                            .clickable {
                                                voiceConfigurationDialog_100_99_98_86_85_58_57_56_55_54_44_43(
                                                    onSelectLanguageVoice,
                                                    language,
                                                    voice
                                                )
                                            }
                                            .padding(start = 12.dp, top = 2.dp, end = 2.dp, bottom = 2.dp)
                                            .testTag("studio_lang_voice_${language.code}_${voice.id}"),
                                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // weight(1f) gives the name and description whatever width
                                        // is left. The sample button and the radio button keep
                                        // their fixed sizes.
                                        Column(modifier = Modifier.weight(1f)) {
                                            Row(
                                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                                verticalAlignment = Alignment.CenterVertically
                                            ) {
                                                Text(
                                                    voice.name,
                                                    color = if (isSelected) selectionAccent else TextPrimary,
                                                    fontSize = 13.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                                // The badge appears only while this language has no
                                                // stored voice in localeVoiceIds. After a choice is
                                                // stored, the badge disappears even on the Automatic
                                                // voice. The badge follows the tag, and the
                                                // highlight follows resolvedPreferredDefault, so the
                                                // two can land on different rows.
                                                if (voice.tags.contains("Automatic") && preferredDefaultForLang == null) {
                                                    Box(
                                                        modifier = Modifier
                                                            .clip(RoundedCornerShape(4.dp))
                                                            .background(SapphireAura.copy(alpha = 0.2f))
                                                            .padding(horizontal = 5.dp, vertical = 1.dp)
                                                    ) {
                                                        Text(
                                                            "AUTOMATIC",
                                                            color = SapphireAura,
                                                            fontSize = 8.sp,
                                                            fontWeight = FontWeight.Bold
                                                        )
                                                    }
                                                }
                                            }
                                            // The description is limited to one line with an
                                            // ellipsis, so long descriptions cannot make rows
                                            // uneven in height.
                                            Text(
                                                voice.description,
                                                color = TextSecondary,
                                                fontSize = 10.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                        // The button sits inside the clickable row, and its own
                                        // onClick consumes the tap. Tapping it therefore does not
                                        // also run the row's select handler.
                                        IconButton(
                                            onClick = {
                                                voiceConfigurationDialog_100_99_98_86_85_58_57_56_55_54_53_49_48(
                                                    isPlaying,
                                                    onStopSample,
                                                    onPlayLanguageSample,
                                                    language,
                                                    voice
                                                )
                                            },
                                            modifier = Modifier
                                                .size(30.dp)
                                                .clip(CircleShape)
                                                .background(ObsidianSurface)
                                                .border(
                                                    1.dp,
                                                    if (isPlaying) selectionAccent.copy(alpha = 0.6f) else ObsidianCardBorder,
                                                    CircleShape
                                                )
                                                .testTag("studio_lang_sample_${language.code}_${voice.id}")
                                        ) {
                                            voiceConfigurationDialog_100_99_98_86_85_58_57_56_55_54_53_50(
                                                isPlaying,
                                                selectionAccent
                                            )
                                        }
                                        // The radio button and the row click pass the same
                                        // language and voice, but each goes through its own
                                        // helper.
                                        RadioButton(
                                            selected = isSelected,
                                            onClick = {
                                                voiceConfigurationDialog_100_99_98_86_85_58_57_56_55_54_53_52_51(
                                                    onSelectLanguageVoice,
                                                    language,
                                                    voice
                                                )
                                            },
                                            colors = RadioButtonDefaults.colors(
                                                selectedColor = selectionAccent,
                                                unselectedColor = ObsidianCardBorder
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }

                }

}
