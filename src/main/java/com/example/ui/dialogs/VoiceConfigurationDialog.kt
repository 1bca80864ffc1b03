/*
 * Renders the voice settings UI in two independent forms: a full-screen studio dialog driven by
 * caller-owned state and callbacks, and a compact alert dialog that lists a fixed set of voice
 * presets. In the studio, the only state held locally is the gender filter. Voice choice,
 * per-language voice, speed, tone, the tone-speed switch and preview playback all arrive as
 * parameters, and every edit leaves through a callback, so the screen shows a change only after
 * the caller passes the new value back. The studio stacks three lazy-list items (voice profile,
 * speaking speed, tone) above a footer whose test and greeting buttons both call onPlayPreview
 * with the active voice id. Small top-level helpers route taps to those callbacks and pick play or
 * stop icons, and each section's live-applied marker lights when liveApplied holds that section's
 * key. The compact dialog keeps one local value, the voice id that shows a preview spinner, and
 * reports a selection through onSelect.
 */
package com.example.ui.dialogs

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.model.AgentVoice
import com.example.model.VoiceLanguage
import com.example.model.VoiceTone
import com.example.model.VoiceTuningSettings
import com.example.ui.components.shouldAnimate
import com.example.ui.screens.LiveAppliedMarker
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianMidnight
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import kotlin.math.abs

/**
 * Content of the voice configuration sheet: header with close and reset controls,
 * the scrollable studio sections and the footer with the voice test controls.
 */
@Composable
fun VoiceConfigurationDialog(
    availableVoices: List<AgentVoice>,
    activeVoiceId: String,
    activeTuning: VoiceTuningSettings,
    isPlayingPreview: Boolean,
    activePreviewId: String?,
    onVoiceChange: (String) -> Unit,
    onTuningChange: (Float) -> Unit,
    onToneSelect: (VoiceTone) -> Unit,
    onPlayPreview: (String) -> Unit,
    onStopPreview: () -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
    selectedLanguageIds: Set<String>,
    allLanguages: List<VoiceLanguage>,
    voicesByLanguage: Map<String, List<AgentVoice>>,
    languageVoices: Map<String, String>,
    onLanguageVoiceSelect: (String, String) -> Unit,
    useToneSuggestedSpeed: Boolean,
    onUseToneSuggestedSpeedChange: (Boolean) -> Unit,
    liveApplied: String?
) {
    // Read once here and passed down to every section, so chips, cards, sliders and the footer
    // share one accent. The mini waveform reads the same composition local on its own.
    val accentColor = LocalAppColors.current.accent
    // "All", "Female" or "Male"; resets to "All" each time the dialog opens.
    val genderFilterState = remember { mutableStateOf("All") }
    // Recomputed on every recomposition. Because it reads genderFilterState.value in this
    // composable, a chip tap recomposes the dialog and the card list updates at once. Example:
    // under the "Female" tab, a voice whose gender is "female" passes because the comparison
    // ignores case, while a voice whose gender is any other word appears only under "All".
    val filteredVoices = availableVoices.filter {
        genderFilterState.value == "All" || it.gender.equals(genderFilterState.value, ignoreCase = true)
    }
    // usePlatformDefaultWidth = false lets the Surface below fill the whole window instead of the
    // platform's narrower dialog width. Back presses and outside taps arrive at onDismissRequest,
    // which is the same onDismiss the close icon calls.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize().testTag("voice_configuration_dialog"),
            color = ObsidianBackground
        ) {
            // Header, divider, caption and footer take their natural height. The LazyColumn takes
            // only what is left through weight(1f), so the footer stays on screen however long the
            // sections grow.
            Column(modifier = Modifier.fillMaxSize()) {
                // Modern App Bar header.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ObsidianSurface)
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Calls the caller's onDismiss directly. Nothing local needs clearing first,
                    // because the filter state is dropped along with this composable.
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
                    // weight(1f) gives the two title lines whatever width the close icon and reset
                    // button leave, and both lines ellipsize instead of wrapping when that space
                    // is narrow.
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
                        onClick = onReset,
                        modifier = Modifier
                            .testTag("reset_voice_defaults_btn"),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        // softWrap = false with one line keeps the reset label at full width, so
                        // the title column beside it shrinks instead.
                        Text(
                            text = "Reset to defaults",
                            color = TextMuted,
                            fontSize = 12.sp,
                            softWrap = false,
                            maxLines = 1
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
                    // The language code passed to the trailing lambda is ignored, so a
                    // language-row sample and a main-card sample both report through
                    // activePreviewId as a plain voice id.
                    item {
                        // All arguments are positional, so the order must track the item's parameter
                        // list exactly. A language sample plays that voice through the same preview.
                        VoiceProfileSection(
                            allLanguages, availableVoices, liveApplied, accentColor, genderFilterState, filteredVoices,
                            activeVoiceId, isPlayingPreview, activePreviewId, onVoiceChange, onStopPreview,
                            onPlayPreview, voicesByLanguage, selectedLanguageIds, languageVoices, onLanguageVoiceSelect
                        ) { _, voice -> onPlayPreview(voice.id) }
                    }
                    // Tuning edits flow back only through onTuningChange. This item never
                    // mutates activeTuning itself.
                    speedTuningItem(liveApplied, activeTuning, accentColor, onTuningChange)
                    // Wrapped in its own item so it receives the LazyItemScope receiver it
                    // declares. The speed section above adds its item itself through
                    // speedTuningItem.
                    item {
                        ToneCadenceSection(useToneSuggestedSpeed, accentColor, liveApplied, onUseToneSuggestedSpeedChange, activeTuning, onToneSelect)
                    }
                }

                // Action footer with the voice test panel.
                HorizontalDivider(color = ObsidianCardBorder)
                // Footer outside the LazyColumn, so it never scrolls away. Both buttons in it act
                // on activeVoiceId, not on whichever card is sampling.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ObsidianSurface)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Only `availableVoices` is searched, so a selected id that is missing from that list leaves
                    // this null. The footer then shows the fallback "voice" or "Voice" instead of a name.
                    // `find` returns the first match if ids repeat.
                    val selectedVoice = availableVoices.find { it.id == activeVoiceId }

                    // Status display
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(ObsidianCard)
                            .border(
                                1.dp, 
                                if (isPlayingPreview) accentColor.copy(alpha = 0.5f) else ObsidianCardBorder, 
                                RoundedCornerShape(10.dp)
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) plus end padding gives the status text the space the test
                        // button leaves, so a long voice name ellipsizes instead of squeezing the
                        // button.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .padding(end = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only isPlayingPreview drives this footer state, including the waveform, the border
                            // tint, the button colours and the label. activePreviewId is not read here.
                            if (isPlayingPreview) {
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
                            // Two formats. While playing the text reads "Playing <name> at
                            // 1.00x…", and when idle it reads "<name> · 1.00x · <tone display
                            // name>". %.2f always prints two decimals, so speed 1.0 shows as 1.00x
                            // and 0.85 as 0.85x, matching the speed section header.
                            Text(
                                text = if (isPlayingPreview) {
                                    "Playing ${selectedVoice?.name ?: "voice"} at ${String.format("%.2fx", activeTuning.speed)}…"
                                } else {
                                    "${selectedVoice?.name ?: "Voice"} · ${String.format("%.2fx", activeTuning.speed)} · ${activeTuning.tone.displayName}"
                                },
                                color = if (isPlayingPreview) accentColor else TextSecondary,
                                fontSize = 11.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                
                        // Test button for the selected voice with the current tuning
                        Button(
                            onClick = { onPlayPreview(activeVoiceId) },
                            modifier = Modifier.testTag("test_tuned_voice_btn"),
                            shape = RoundedCornerShape(6.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (isPlayingPreview) accentColor else ObsidianCard,
                                contentColor = if (isPlayingPreview) Color.White else TextPrimary
                            ),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                        ) {
                            // The label takes isPlayingPreview, so the same button presents different text while
                            // audio is playing.
                            PlayButtonContent(isPlayingPreview)
                        }
                    }

                    // Explicit control to listen to the line's greeting
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // This routes through the same onPlayPreview callback as the test button above.
                        Button(
                            onClick = { onPlayPreview(activeVoiceId) },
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
                            // Icon and label are laid out together so the full-width button
                            // centres them as one unit.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.PlayArrow,
                                    contentDescription = "Hear my line",
                                    modifier = Modifier.size(16.dp)
                                )
                                Text(
                                    text = "Hear my line",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        // Static text. The button above decides nothing itself and only forwards
                        // activeVoiceId to onPlayPreview.
                        Text(
                            text = "Plays your greeting exactly as callers hear it — same engine as your phone line.",
                            color = TextMuted,
                            fontSize = 10.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * Voice profile step: gender filter chips, the voice cards and the per-language voice rows
 * with their sample buttons.
 */
@Composable
internal fun LazyItemScope.VoiceProfileSection(
    languages: List<VoiceLanguage>,
    allVoices: List<AgentVoice>,
    activeVoiceRowKey: String?,
    selectionAccent: Color,
    genderFilterState: MutableState<String>,
    filteredVoices: List<AgentVoice>,
    currentVoiceId: String,
    isSampling: Boolean,
    sampledVoiceId: String?,
    onSelectVoice: (String) -> Unit,
    onStopSample: () -> Unit,
    onPlaySample: (String) -> Unit,
    voicesByLocale: Map<String, List<AgentVoice>>,
    activatedLanguageRows: Set<String>,
    localeVoiceIds: Map<String, String>,
    onSelectLanguageVoice: (String, String) -> Unit,
    onPlayLanguageSample: (String, AgentVoice) -> Unit
) {
    // Step 1: Select AI Voice
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Voice profile body. Its only write to state is the shared genderFilterState.
                    // Voice selection, language choice and sampling all go out through the
                    // callbacks, and highlighting follows currentVoiceId and localeVoiceIds as the
                    // caller passes them back.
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
                        // Lit only when the key is exactly "voice". Per-language rows use
                        // "voice_<code>" keys, so a language edit lights only its own row's marker
                        // and not this header's.
                        LiveAppliedMarker(isActive = activeVoiceRowKey == "voice")
                        }
                        // Counts allVoices, not filteredVoices, so the number stays the same
                        // whichever gender tab is selected.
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
                        // The tab strings must match the parent's "All" check and the gender
                        // values it compares without regard to case. A tap writes the shared
                        // state, and the parent recomputes filteredVoices from it.
                        listOf("All", "Female", "Male").forEach { tab ->
                            val isSelected = genderFilterState.value == tab
                            FilterChip(
                                selected = isSelected,
                                onClick = { genderFilterState.value = tab },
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
                        // When the filter leaves nothing, this message is drawn and the forEach
                        // below draws no cards, so the message stands alone.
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

                        // Cards follow the order of availableVoices after filtering. Selection and
                        // sample state are worked out per card from ids, not from list position.
                        filteredVoices.forEach { voice ->
                            val isVoiceSelected = voice.id == currentVoiceId
                            // Both conditions are needed. Example: with isSampling true and
                            // sampledVoiceId equal to another voice's id, this card shows Play,
                            // and tapping it asks to preview this voice instead of stopping the
                            // other one.
                            val isVoicePlaying = isSampling && sampledVoiceId == voice.id

                            val voiceShape = RoundedCornerShape(14.dp)
                            // The tint and border below mark the card whose id equals
                            // currentVoiceId. If that id matches no filtered voice, every card is
                            // drawn unselected.
                            val voiceBgColor = if (isVoiceSelected) CyanGlow.copy(alpha = 0.12f) else ObsidianCard
                            val voiceBorderColor = if (isVoiceSelected) selectionAccent else ObsidianCardBorder

                            // The border modifier uses the same 14dp shape as the card, so the
                            // outline follows its corners. Tapping the card body selects the
                            // voice, and the sample button and radio inside handle their own taps.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .border(1.dp, voiceBorderColor, voiceShape)
                                    .clickable { onSelectVoice(voice.id) }
                                    .testTag("voice_card_${voice.id}"),
                                shape = voiceShape,
                                colors = CardDefaults.cardColors(containerColor = voiceBgColor)
                            ) {
                                // Arguments are positional and must follow VoiceCardContent's
                                // parameter order. Isolating and onPlaySample are not
                                // interchangeable with onSelectVoice, although all three take ids.
                                VoiceCardContent(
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

                    // The heading depends only on the language list being non-empty. A language
                    // with no voices draws nothing below, so if no language has voices the heading
                    // appears with nothing under it.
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
                    // Languages are drawn in the given order. Voices are looked up by
                    // language.code, and a missing key counts as an empty list, which skips that
                    // language entirely.
                    languages.forEach { language ->
                        val langVoices = voicesByLocale[language.code] ?: emptyList()
                        if (langVoices.isNotEmpty()) {
                            // Activation is tested by rowName against the set the caller passes as
                            // selectedLanguageIds, not by code. A language that is not activated
                            // still lists its voices and accepts a choice, but gets the hint line
                            // below.
                            val languageActivated = language.rowName in activatedLanguageRows
                            val preferredDefaultForLang = localeVoiceIds[language.code]
                            // A stored choice wins, and otherwise the first voice counts as
                            // selected. first() cannot throw here because langVoices was checked
                            // non-empty. Example: with voices [a, b] and no entry for this code,
                            // a's radio is on. With entry b, b's radio is on. With an entry naming
                            // an id not in the list, no radio is on.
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
                                    // Key is "voice_" plus the language code, so code "es" lights
                                    // this marker only when liveApplied is "voice_es".
                                    LiveAppliedMarker(
                                        isActive = activeVoiceRowKey == "voice_${language.code}"
                                    )
                                }
                                // Shown per language, above its voice rows, only while the
                                // language's rowName is absent from the activated set.
                                if (!languageActivated) {
                                    Text(
                                        text = "Turn on ${language.rowName} in Supported Languages (Voice page) to use it on your line",
                                        color = TextMuted,
                                        fontSize = 10.sp
                                    )
                                }
                                // Each row compares against resolvedPreferredDefault, so exactly
                                // one row is selected unless a stored id matches none of them.
                                langVoices.forEach { voice ->
                                    val isSelected = voice.id == resolvedPreferredDefault
                                    // Same rule as the main cards: sampling must be on and the
                                    // sampled id must match. The same voice id on a main card and
                                    // on a language row therefore shows Stop in both places at
                                    // once.
                                    val isPlaying = isSampling && sampledVoiceId == voice.id
                                    val rowBg = if (isSelected) CyanGlow.copy(alpha = 0.12f) else ObsidianCard
                                    val rowBorder = if (isSelected) selectionAccent else ObsidianCardBorder
                                    // The shape is repeated for clip and border so the background
                                    // and outline share the 10dp corners. Padding comes after
                                    // clickable so the whole row, padding included, takes the tap.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(rowBg)
                                            .border(1.dp, rowBorder, RoundedCornerShape(10.dp))
                                            .clickable {
                                                // A row tap sends the pair (language code, voice
                                                // id). The radio at the end of the row sends the
                                                // same pair through onLanguageVoiceTap.
                                                onLanguageVoice(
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
                                        // weight(1f) lets the name and description take the width
                                        // the 30dp sample button and the radio leave.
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
                                                // The badge shows on a voice tagged exactly
                                                // "Automatic" only while no choice is stored for
                                                // this language. Once any choice is stored, the
                                                // badge disappears, even if the stored voice is the
                                                // tagged one.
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
                                            // Unlike the main cards, language rows cut the
                                            // description to one line.
                                            Text(
                                                voice.description,
                                                color = TextSecondary,
                                                fontSize = 10.sp,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                        // Toggles this row's sample. It stops playback if this
                                        // voice is the one sampling, and otherwise passes the
                                        // language code with the voice to onPlayLanguageSample.
                                        IconButton(
                                            onClick = {
                                                handleLanguageVoice(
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
                                            // The 14dp icon fits the smaller 30dp round button
                                            // used on language rows. Main cards use the 16dp
                                            // version.
                                            previewIcon14(
                                                isPlaying,
                                                selectionAccent
                                            )
                                        }
                                        // Duplicates the row tap, so tapping the radio or anywhere
                                        // else on the row records the same choice.
                                        RadioButton(
                                            selected = isSelected,
                                            onClick = {
                                                onLanguageVoiceTap(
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

/**
 * Body of one voice card: name, gender and accent, description, a sample toggle and a radio.
 */
@Composable
internal fun ColumnScope.VoiceCardContent(
    isSelected: Boolean,
    selectionAccent: Color,
    voice: AgentVoice,
    isPlaying: Boolean,
    onStopSample: () -> Unit,
    onPlaySample: (String) -> Unit,
    onSelectVoice: (String) -> Unit
) {
    // End padding is smaller than start padding so the radio sits close to the card edge while the
    // text keeps its inset.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column the width left after the 34dp sample button and the
        // radio.
        Column(modifier = Modifier.weight(1f)) {
            // Shares the card's selection accent, so the selected voice's name, border and radio
            // are all coloured alike.
            Text(voice.name, color = if (isSelected) selectionAccent else TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text("${voice.gender} · ${voice.accent}", color = TextMuted, fontSize = 10.sp)
            // Descriptions may take two lines here and are ellipsized beyond that.
            Text(voice.description, color = TextSecondary, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // Stops when this card is sampling, and otherwise asks to preview this voice. The testTag
        // embeds the voice id, so tags stay unique only while ids are unique.
        IconButton(
            onClick = { handleVoiceAction(isPlaying, onStopSample, onPlaySample, voice) },
            modifier = Modifier.size(34.dp).testTag("preview_voice_${voice.id}")
        ) { previewIcon16(isPlaying, selectionAccent) }
        // Same effect as tapping the card body: both send voice.id to onSelectVoice.
        RadioButton(
            selected = isSelected,
            onClick = { onVoiceTap(onSelectVoice, voice) },
            colors = RadioButtonDefaults.colors(selectedColor = selectionAccent, unselectedColor = ObsidianCardBorder)
        )
    }
}

// Preview-toggle handlers and icons for the voice lists, and the speaking
// speed tuning item.

fun handleVoiceAction(isPlaying: Boolean, onStop: () -> Unit, onPreview: (String) -> Unit, voice: AgentVoice) {
    // It never stops a different voice before starting this one. Whatever receives onPreview
    // decides what happens to a sample already playing.
    if (isPlaying) {
        onStop()
    } else {
        onPreview(voice.id)
    }
}

/**
 * Stop and Play icons carry matching descriptions ("Stop" or "Preview"), so accessibility text
 * follows the icon. This 16dp version is used on the main voice cards.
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

/**
 * Used by the main card radio. It sends only the id and leaves turning the id back into a voice to
 * the caller.
 */
fun onVoiceTap(onSelect: (String) -> Unit, voice: AgentVoice) {
    onSelect(voice.id)
}

/**
 * Used by a language row tap. The language is reduced to its code before reaching the caller.
 */
fun onLanguageVoice(onSelect: (String, String) -> Unit, language: VoiceLanguage, voice: AgentVoice) {
    onSelect(language.code, voice.id)
}

/**
 * Unlike handleVoiceAction, the preview callback receives the whole voice plus the language code.
 * The studio dialog then keeps only voice.id.
 */
fun handleLanguageVoice(isPlaying: Boolean, onStop: () -> Unit, onPreview: (String, AgentVoice) -> Unit, language: VoiceLanguage, voice: AgentVoice) {
    if (isPlaying) {
        onStop()
    } else {
        onPreview(language.code, voice)
    }
}

/**
 * Same as previewIcon16 except for the 14dp size used inside the 30dp language-row buttons.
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

/**
 * Used by the language-row radio. It sends the same (code, id) pair as a tap on the row body.
 */
fun onLanguageVoiceTap(onSelect: (String, String) -> Unit, language: VoiceLanguage, voice: AgentVoice) {
    onSelect(language.code, voice.id)
}

/**
 * An extension on LazyListScope so it can add its own item to the dialog's list. It contributes
 * one item, a header with the "speed" marker above a bordered card, and reports speed only through
 * onSpeedChange, never by changing settings itself.
 */
fun LazyListScope.speedTuningItem(
    liveApplied: String?,
    settings: VoiceTuningSettings,
    accentColor: Color,
    onSpeedChange: (Float) -> Unit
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
                // The marker shows only when liveApplied is exactly "speed"; null or any
                // other key leaves it off.
                LiveAppliedMarker(liveApplied == "speed")
            }

            // The border modifier uses the card's own 16dp shape, so the glow outline follows its
            // rounded corners.
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = ObsidianSurface),
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp))
                    .testTag("voice_speed_tuning_card")
            ) {
                // Runs in the Card's ColumnScope so the content can use column-scoped modifiers.
                SpeedSettingsSection(settings, accentColor, onSpeedChange)
            }
        }
    }
}

// Speaking-speed section of the voice configuration dialog: a header with the
// current speed label, a slider, and a row of preset speed buttons with a note underneath.
@Composable
private fun ColumnScope.SpeedSettingsSection(
    settings: VoiceTuningSettings,
    accentColor: Color,
    onSpeedChange: (Float) -> Unit
) {
    // Everything here reads settings.speed. The slider, presets and header label all change only
    // when the caller passes a new value back after onSpeedChange. The slider snaps to its stops
    // and reports each change while dragging, so the caller may get many calls in one drag.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Section Header with current speed text
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Speed, contentDescription = "Speed", modifier = Modifier.size(16.dp), tint = accentColor)
                Text("Speaking Speed (Pacing)", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Box(modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(accentColor.copy(alpha = 0.15f)).padding(horizontal = 8.dp, vertical = 2.dp)) {
                // For example, speed 1.15 gives "1.15x" and 1.0 gives "1.00x".
                val speedText = String.format("%.2fx", settings.speed)
                // Bands, checked in order: 0.85 is Relaxed, 1.00 is Natural, 1.20 is Snappy and
                // 1.40 is Rapid. Ranges include both ends, so 0.9 and 1.1 read Natural and 1.3
                // reads Snappy.
                val categoryText = when {
                    settings.speed < 0.9f -> " · Relaxed"
                    settings.speed in 0.9f..1.1f -> " · Natural"
                    settings.speed in 1.11f..1.3f -> " · Snappy"
                    else -> " · Rapid"
                }
                // Speed and band are joined into one label, for example "1.20x · Snappy".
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
            // The presets sit on slider stops. steps = 14 gives 16 positions, (1.50 − 0.75) / 15 =
            // 0.05 apart, and 0.85, 1.00, 1.15 and 1.30 are the 2nd, 5th, 8th and 11th steps above
            // 0.75. The labels are written by hand, so 1.00 reads "1.0x".
            val presets = listOf(
                0.85f to "0.85x",
                1.00f to "1.0x",
                1.15f to "1.15x",
                1.30f to "1.3x"
            )
            // The 0.04 tolerance is under half the 0.15 gap between presets, so at most one chip
            // lights. It also absorbs float rounding in slider values. Example: speed 1.15 lights
            // "1.15x", while 1.20, 0.05 away, lights none.
            presets.forEach { (p, label) ->
                val isSelected = abs(settings.speed - p) < 0.04f
                // A chip tap sends the exact preset value through the same onSpeedChange path as
                // the slider.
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
        Text(
            "Sample and live calls both follow this speed (up to 1.5x).",
            color = TextMuted,
            fontSize = 10.sp
        )
    }
}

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
    // This section never changes speed itself. A tone tap goes to onToneSelected and the switch
    // goes to onUseToneSpeedChange, and any speed change that follows is up to the caller.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) with a single ellipsized line keeps the long title from pushing the live
            // marker off the row.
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
            LiveAppliedMarker(liveAppliedSection == "tone")
        }

        // An accent border marks the switch row while the tone-speed option is on.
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
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text(
                    "Use tone's suggested speed",
                    color = TextPrimary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // The caption only describes the option. Nothing in this composable acts on
                // useToneSpeed except this text, the border and the switch state.
                Text(
                    if (useToneSpeed) "Picking a tone also sets its speed — the slider still works after"
                    else "Off — picking a tone never changes the speed",
                    color = TextMuted,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // Checked state comes from the caller. The switch visibly flips only after the new
            // value is passed back through useToneSpeed.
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
            // One card per enum constant, in declaration order. The highlighted card is the one
            // equal to settings.tone, so exactly one card is selected.
            for (tone in VoiceTone.values()) {
                val selected = settings.tone == tone
                // The selected card gets a thicker 1.5dp accent border plus a tinted fill, while
                // other cards keep the 1dp neutral outline.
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
                    // The speed hint lights up on the tone whose suggested speed is the current one.
                    ToneCardContent(selected, accent, tone, abs(settings.speed - tone.suggestedSpeed) < 0.04f)
                }
            }
        }

        // Static explanation. Nothing in this section triggers a preview.
        Text(
            "Tone changes how she phrases things AND how the voice sounds on live calls — the ▶ sample previews the voice only, so it will not change. Call your line to hear it.",
            color = TextMuted,
            fontSize = 10.sp
        )
    }
}

@Composable
private fun ColumnScope.ToneCardContent(selected: Boolean, selectedColor: Color, tone: VoiceTone, speedSelected: Boolean) {
    // weight(1f) on the left group lets its text wrap or ellipsize, while the check icon keeps its
    // 18dp on the right.
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text = tone.emoji, fontSize = 18.sp)
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The name takes the accent only on the selected tone, matching that card's
                // border.
                Text(
                    text = tone.displayName,
                    color = if (selected) selectedColor else TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(text = tone.description, color = TextSecondary, fontSize = 11.sp, lineHeight = 15.sp)
                // Prints suggestedSpeed with Float's default text form, so 1.0 shows as "1.0×" and
                // 0.85 as "0.85×", unlike the two-decimal speed label. It takes the accent when
                // the current speed is within 0.04 of it, whether or not this tone is selected.
                Text(text = "suggested speed ${tone.suggestedSpeed}×", color = if (speedSelected) selectedColor else TextMuted, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Only the selected tone draws a trailing icon. Other cards leave that space to their
        // text.
        if (selected) Icon(imageVector = Icons.Default.CheckCircle, contentDescription = "Selected", modifier = Modifier.size(18.dp), tint = selectedColor)
    }
}

/**
 * One-line forwarders: each passes its argument unchanged to the given callback and returns that
 * call's Unit.
 */
internal fun onToneSelected(onSelectTone: (VoiceTone) -> Unit, tone: VoiceTone) = onSelectTone(tone)
internal fun onNameChanged(onNameChange: (String) -> Unit, value: String) = onNameChange(value)

// Content of the test-voice button: icon and label switch while playback runs.
@Composable
private fun RowScope.PlayButtonContent(playing: Boolean) {
    // The RowScope receiver comes from the Button's content lambda. The inner Row sets its own 4dp
    // spacing between icon and label.
    Row(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // GraphicEq while playing and PlayArrow otherwise. The content description stays "Play" in
        // both states.
        Icon(
            if (playing) Icons.Filled.GraphicEq else Icons.Filled.PlayArrow,
            "Play",
            Modifier.size(12.dp)
        )
        Text(
            if (playing) "Playing..." else "Test Voice",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Four 3dp accent bars in a 14dp-high row. Each bar's height is a fraction of that row.
 */
@Composable
fun EqualizerMiniWaveform() {
    val accent = LocalAppColors.current.accent
    // Fractions of the row height. With a 14dp row, 0.3 gives a 4.2dp bar and 0.9 gives 12.6dp.
    val baseHeights = listOf(0.3f, 0.8f, 0.4f, 0.9f)
    
    // Static bar heights are used when animations are disabled.
    val heights = if (shouldAnimate()) {
        // Each bar moves between its base fraction and a second fraction and back (Reverse), over
        // 350, 420, 280 and 500 ms, so the bars drift out of step. The start values equal
        // baseHeights, so the first frame matches the static layout.
        val inf = rememberInfiniteTransition("mini_eq")
        listOf(
            inf.animateFloat(0.3f, 1.0f, infiniteRepeatable(tween(350, easing = LinearEasing), RepeatMode.Reverse), "h1"),
            inf.animateFloat(0.8f, 0.2f, infiniteRepeatable(tween(420, easing = LinearEasing), RepeatMode.Reverse), "h2"),
            inf.animateFloat(0.4f, 0.9f, infiniteRepeatable(tween(280, easing = LinearEasing), RepeatMode.Reverse), "h3"),
            inf.animateFloat(0.9f, 0.3f, infiniteRepeatable(tween(500, easing = LinearEasing), RepeatMode.Reverse), "h4")
        )
    } else null

    Row(
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.height(14.dp)
    ) {
        // heights, when present, has exactly one entry per base height, so get(index) stays in
        // range. When it is null every bar keeps its base fraction.
        baseHeights.forEachIndexed { index, base ->
            val h = heights?.get(index)?.value ?: base
            // fillMaxHeight(h) takes the fraction h of the 14dp row, and the 2dp clip rounds the
            // bar's ends.
            Box(
                Modifier
                    .width(3.dp)
                    .fillMaxHeight(h)
                    .clip(RoundedCornerShape(2.dp))
                    .background(accent)
            )
        }
    }
}



/**
 * Compact dialog: it shows currentVoice with optional reset and preview buttons, then a card per
 * built-in preset. A choice goes out only through onSelect, and the only local state is which
 * voice id shows a spinner.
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
    // Set only by the header preview button, to currentVoice.id. The close icon, the DONE button
    // and a dismiss request all reset it to null. While it equals a voice's id, that voice's
    // preview controls show a spinner instead of an icon.
    var currentlyPlayingVoiceId by remember { mutableStateOf<String?>(null) }

    // Clear the preview state when the dialog leaves composition
    DisposableEffect(Unit) {
        onDispose {
            currentlyPlayingVoiceId = null
        }
    }

    // Remembered once for this composition, so the list and its order stay fixed while the dialog
    // is shown. currentVoice need not be one of these, and if its id matches none, no preset card
    // appears selected.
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

    val scrollState = rememberScrollState()

    // Width is 95% of the window, capped at 512dp. A 400dp window gives 380dp, and an 800dp window
    // gives 512dp. Back press and outside taps both run onDismissRequest, which clears the spinner
    // id before calling onDismiss.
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
                // Decorative only, so its content description is null.
                Icon(
                    imageVector = Icons.Default.RecordVoiceOver,
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.size(20.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "Agent Voice Interface",
                    color = TextPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // Clears the spinner id before onDismiss, like the other two exits, so each way
                // out leaves that state the same.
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
                        // weight(1f) lets the voice details take the width the reset and preview
                        // buttons leave.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "Active Speech Engine",
                                color = accent,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(2.dp))
                            // Shows the voice name followed by its model name field in
                            // parentheses.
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

                        // Each button appears only when its callback is non-null. With both null
                        // the row is empty and the details column fills the card.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Reset Voice button
                            if (onResetDefault != null) {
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
                                // Records currentVoice.id before calling onPreview, so the spinner
                                // shows here and on the matching preset card on the next
                                // recomposition.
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
                                    // The spinner replaces the icon for as long as the recorded id
                                    // equals currentVoice.id.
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

                // A plain loop inside the scrolling Column, not a lazy list, so all presets
                // compose at once.
                for (voice in availableVoices) {
                    // Selection is by id, so a currentVoice equal to a preset's id highlights that
                    // preset even if its other fields differ.
                    val isSelected = currentVoice.id == voice.id
                    // Only the header button records an id, and it records currentVoice.id, so at
                    // most the current voice's card can show a spinner here.
                    val isPreviewing = currentlyPlayingVoiceId == voice.id

                    // The container colour is transparent, so the visible fill and outline come
                    // from the modifier chain. Clip, then background, then border keeps the
                    // selected tint and accent outline inside the 10dp rounded shape.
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
                                    // Face for a gender equal to "Female" in any letter case.
                                    // Every other value, including an empty one, gets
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
                                        // Only the first tag is shown. A voice with an empty tag
                                        // list shows no badge.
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
                                    // Accent and description are joined on a single ellipsized
                                    // line, so long descriptions are cut.
                                    Text(
                                        text = "${voice.accent} · ${voice.description}",
                                        color = TextSecondary,
                                        fontSize = 11.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }

                            // Only this radio selects a preset here. Unlike the studio cards, the
                            // card body itself has no click handler.
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // Preview audio button
                                IconButton(
                                    onClick = {
                                        if (isPreviewing) {
                                            // This branch runs only on the current voice's card
                                            // after a header preview, and it calls onPreview
                                            // again. Other cards go to onPreviewVoice with their
                                            // own voice, which records no id, so they show no
                                            // spinner.
                                            onPreview?.invoke()
                                        } else {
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
                                    // Mirrors the header button: spinner while this card's id is
                                    // the recorded one, play icon otherwise.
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

                // Space after the last preset so the scrolled content does not end flush against
                // the dialog buttons.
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
                // DONE only closes the dialog. Any choice was already sent through onSelect when a
                // radio was tapped, and this tap also clears the spinner id.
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
