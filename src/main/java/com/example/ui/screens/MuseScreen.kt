/*
 * Lays out the Muse conversation as a scrolling list of turns, a row of quick-question chips, and
 * an input with an Ask button. All text comes from AppUiState and every action goes back to
 * AppViewModel through museTyped, museSend and museApply. The screen keeps no state of its own
 * apart from a FocusRequester. Earlier turns come from museHistory with their reply lines already
 * resolved. The current turn is built from museSaid plus the plan, done, awaiting and message
 * fields, and proposed changes sit in a confirm card until its button is tapped.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.MuseLine
import com.example.model.museAnswerLines
import com.example.model.museReplyLines
import com.example.model.museTraceLine
import com.example.model.shownAnswer
import com.example.ui.components.AskMuseMark
import com.example.ui.components.BodyText
import com.example.ui.components.PanelCard
import com.example.ui.components.PrimaryAction
import com.example.ui.components.ScreenHeader
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.v2.MuseParticleMark
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel

/** What the owner can ask Muse with one tap (Muse and Home chips). */
internal val MUSE_CHIPS = listOf("Who called today?", "Which calls still need me?", "How many leads this month?", "What is booked this week?")

/** Muse: the owner asks in plain words; answers come from the account's rows, and changes wait for a yes. */
@Composable
fun MuseScreen(state: AppUiState, model: AppViewModel) {
    // The chips and the text field share this requester: the field attaches it through
    // focusRequester, and a chip tap uses it to pull focus back to the input; remember keeps one
    // instance across recompositions.
    val focus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().background(ObsidianBackground)) {
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("muse_list"),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The intro header shows only on a fresh conversation. Once a turn is in history or
            // something is being asked, it drops out.
            if (state.museHistory.isEmpty() && state.museSaid.isBlank()) item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    AskMuseMark(markSize = 48.dp, animate = false)
                    ScreenHeader("Ask Muse", "Ask about your calls, leads and bookings, or tell Muse what to change on your line.")
                }
            }
            // Past turns pass no answer and no error flag, so each of their reply lines is painted
            // plain, or cyan when it starts with "Changed ".
            items(state.museHistory) { turn -> Turn(turn.said, turn.reply, null, false) }
            if (state.museSaid.isNotBlank()) item {
                val plan = state.musePlan
                // While a request is running and no plan has come back, the reply stays empty, so
                // only the owner's words and the particle mark show. Once a plan exists, its lines
                // render even if busy is still true.
                val lines = if (state.museBusy && plan == null) emptyList()
                else museReplyLines(state.museSaid, plan, state.museDone, state.museAwaiting, state.museMsg)
                // With no plan the answer is null, and Turn prints every reply line as ordinary
                // text. The error flag colours only the last reply line.
                Turn(state.museSaid, lines, plan?.shownAnswer(state.museSaid), state.museMsgIsError)
                // Each trace entry goes through museTraceLine and blank results are dropped. If
                // nothing remains the row is left out; otherwise the entries are joined with a
                // middle dot, so three entries give "a · b · c".
                plan?.trace?.map(::museTraceLine)?.filter { it.isNotBlank() }?.takeIf { it.isNotEmpty() }?.let {
                    Text(it.joinToString(" · "), color = TextMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp).testTag("muse_trace"))
                }
            }
            // The animated mark stands in for the reply for as long as museBusy is true.
            if (state.museBusy) item {
                MuseParticleMark(answering = true, modifier = Modifier.size(72.dp))
            }
            // The confirm card is hidden while museBusy is true and otherwise shows whenever at
            // least one change is awaiting.
            if (state.museAwaiting.isNotEmpty() && !state.museBusy) item {
                PanelCard(modifier = Modifier.testTag("muse_confirm_card")) {
                    Text("Change these?", color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    // A change's own hear text is preferred. When it is blank, the line falls back
                    // to label, old value and new value, with an em dash for an empty old value,
                    // e.g. "Greeting: — → Hello".
                    state.museAwaiting.forEach { c ->
                        BodyText(c.hear.ifBlank { "${c.label}: ${c.from.ifBlank { "—" }} → ${c.to}" })
                    }
                    // This button is the only call to museApply on the screen, so the listed
                    // changes go out only from here.
                    PrimaryAction("Yes, change it", { model.museApply() }, "muse_apply_btn")
                }
            }
            // Shown only once at least one change is done and liveApplied holds non-blank text;
            // the isNullOrBlank check lets liveApplied pass below as a non-null String.
            if (state.museDone.isNotEmpty() && !state.liveApplied.isNullOrBlank()) item {
                BodyText(state.liveApplied, modifier = Modifier.testTag("muse_live_applied"))
            }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips are built by index, so each MuseChipItem reads its own text out of the shared
            // MUSE_CHIPS list.
            items(MUSE_CHIPS.size) { index -> MuseChipItem(MUSE_CHIPS, model, focus, index) }
        }
        Row(
            Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = state.museInput,
                onValueChange = { model.museTyped(it) },
                modifier = Modifier.weight(1f).focusRequester(focus).testTag("muse_input"),
                placeholder = { Text("Ask Muse anything about your line", color = TextMuted, fontSize = 13.sp) },
                maxLines = 4,
            )
            // Ask is disabled for blank input and while a request is running, so museSend is only
            // reached with text to send.
            PrimaryAction("Ask", { model.museSend() }, "muse_send_btn", enabled = state.museInput.isNotBlank() && !state.museBusy)
        }
    }
}

/** One chip row. Clicking a chip types its text into the input, then refocuses the input. */
@Composable
internal fun LazyItemScope.MuseChipItem(items: List<String>, viewModel: AppViewModel, focus: FocusRequester, index: Int) {
    // index must lie within items; an out-of-range index throws here.
    val chip = items[index]
    Chip(chip) {
        viewModel.museTyped(chip)
        // Throws when the requester has no attached focus target; the typed text still stands.
        runCatching { focus.requestFocus() }
    }
}

/**
 * Pill-shaped tappable label at least 40dp tall. The test tag embeds the chip's text, so tests
 * find each chip by its exact wording.
 */
@Composable
private fun Chip(text: String, onClick: () -> Unit) {
    Box(
        Modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(20.dp)).background(ObsidianSurface)
            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(20.dp)).clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp).testTag("muse_chip_$text"),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
}

/** What was said, then Muse's reply; the first line is the answer when [answer] is shown, painted with its bullets. */
@Composable
private fun Turn(said: String, reply: List<String>, answer: String?, lastIsError: Boolean) {
    // The owner's words sit right-aligned in a cyan bubble, and the reply lines follow
    // left-aligned below.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            said, color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp,
            modifier = Modifier.align(Alignment.End).clip(RoundedCornerShape(16.dp)).background(CyanGlow).padding(horizontal = 12.dp, vertical = 8.dp),
        )
        reply.forEachIndexed { i, line ->
            if (i == 0 && !answer.isNullOrBlank()) museAnswerLines(answer).forEach { l ->
                Text(if (l is MuseLine.Bullet) "•  ${l.text}" else l.text, color = TextPrimary, fontSize = 14.sp, lineHeight = 20.sp)
            } else Text(
                line, color = if (lastIsError && i == reply.lastIndex) RoseBadge else if (line.startsWith("Changed ")) CyanAccent else TextSecondary,
                fontSize = 13.sp, lineHeight = 18.sp,
            )
        }
    }
}
