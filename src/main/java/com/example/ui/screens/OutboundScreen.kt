/*
 * Builds the callbacks settings screen as one lazy list of cards, all read from state.clientFacts
 * and the business time zone. Model helpers work out the armed state, the gap list, the plan gate
 * and the opening line, and this screen only shows them. Each edit goes to saveClientFields under
 * its own save key, and the matching entry in state.saves drives that control's status line. When
 * the user is signed in but the facts have not loaded, the list stops after a loading card. The
 * callback candidates are recomputed on each composition from the call list and the current
 * instant.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.OUTBOUND_SCRIPT_MAX
import com.example.model.callbackCandidates
import com.example.model.outboundArmGap
import com.example.model.outboundArmed
import com.example.model.outboundContactRefusal
import com.example.model.outboundOpeningText
import com.example.model.planGateNote
import com.example.model.planGated
import com.example.ui.components.BodyText
import com.example.ui.components.CardTitleRow
import com.example.ui.components.FactRow
import com.example.ui.components.PanelCard
import com.example.ui.components.PillTone
import com.example.ui.components.SaveLine
import com.example.ui.components.ScreenHeader
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.TextMuted
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.SAVE_OB_CONTACT
import com.example.viewmodel.SAVE_OB_SCRIPT
import com.example.viewmodel.SAVE_OB_SWITCH
import java.time.Instant
import java.time.format.DateTimeFormatter

/** Callbacks: who the receptionist rings back, what she says, and what still stands in the way. */
@Composable
fun OutboundScreen(state: AppUiState, model: AppViewModel) {
    val f = state.clientFacts
    val zone = state.businessZoneId
    // gated drives both the plan note and the switch's enabled rule in the state card.
    val gated = planGated(f.plan)
    val gap = outboundArmGap(f)
    // Instant.now() is read on each recomposition, so the candidate list follows the clock only
    // when the screen recomposes. The same zone formats the last-call times further down.
    val candidates = callbackCandidates(state.callsList, Instant.now(), zone)
    LazyColumn(
        Modifier.fillMaxSize().background(ObsidianBackground).padding(horizontal = 16.dp).testTag("outbound_list"),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                "Callbacks",
                "Somebody rang you, you missed it or the line dropped, and they never booked. Your receptionist rings them back, says who she is and why, and offers them a time."
            )
        }
        // The banner shows only to a signed-out user in preview mode, and the rest of the list
        // still renders below it.
        if (!state.isSignedIn && state.previewMode) item {
            // Content of the preview banner shown while no real line is connected.
            PreviewDataCard("Nothing here is your line. Sign in to set up your own callbacks.")
        }
        // Signed in with facts not loaded: the header and the loading card are the only items.
        if (state.isSignedIn && !f.loaded) {
            /**
             * Tests can find the loading card by the "outbound_loading" tag, so renaming it breaks any
             * lookup by that string.
             */
            item {
                PanelCard(Modifier.testTag("outbound_loading")) {
                    BodyText("Reading your business settings\u2026")
                }
            }
            // Returning from the LazyColumn builder skips every item declared below, so the
            // switch, contact and script cards never show values from facts that have not loaded.
            return@LazyColumn
        }
        item {
            PanelCard(Modifier.testTag("outbound_state_card")) {
                // The pill reads On when armed, Waiting when the switch is on but the line is not
                // armed, and Off otherwise. Only On gets the good tone.
                val armed = outboundArmed(f)
                CardTitleRow(
                    "Ring them back",
                    if (armed) "On" else if (f.outboundEnabled) "Waiting" else "Off",
                    if (armed) PillTone.GOOD else PillTone.NEUTRAL,
                    "outbound_state",
                )
                if (gated) BodyText(planGateNote(f.plan, "Callbacks"), modifier = Modifier.testTag("outbound_gate"))
                // On a gated plan the switch is disabled unless it is already on, so the owner can
                // turn it off but not on. A toggle saves outbound_enabled under SAVE_OB_SWITCH.
                SettingSwitch(
                    "Call back people who did not book", "She only rings once everything below is in place.",
                    f.outboundEnabled, "outbound_switch", enabled = !gated || f.outboundEnabled,
                ) { model.saveClientFields(SAVE_OB_SWITCH, mapOf("outbound_enabled" to it)) }
                // Shows whatever save state is stored under SAVE_OB_SWITCH; a missing entry is
                // passed as null.
                SaveLine(state.saves[SAVE_OB_SWITCH], "outbound_switch_msg")
                // The missing items are joined with commas, so two gaps give "Still needed: a,
                // b.". An empty gap list hides the line.
                if (gap.isNotEmpty()) BodyText("Still needed: ${gap.joinToString(", ")}.", modifier = Modifier.testTag("outbound_gap"))
            }
        }
        item {
            /**
             * This copy only describes the calling rules to the user. Nothing here applies them.
             */
            PanelCard {
                CardTitleRow("Who is never called", null, PillTone.NEUTRAL)
                BodyText("Anyone who asks not to be, permanently and from that moment. Anyone who has already booked. Anyone whose number we only guessed at. Nobody outside 9am\u20139pm in their own local time, and nobody more often than the weekly cap allows.")
            }
        }
        item {
            PanelCard(Modifier.testTag("outbound_contact_card")) {
                CardTitleRow("How they reach you", null, PillTone.NEUTRAL)
                // Input is checked by outboundContactRefusal, and a cleared field is saved as null
                // rather than as an empty string.
                SavedField(
                    f.outboundContact, "outbound_contact", state.saves[SAVE_OB_CONTACT],
                    label = "Public contact for outbound calls",
                    placeholder = { Text("contact@company.example \u2014 or a mailing address", color = TextMuted, fontSize = 12.sp) },
                    refusal = ::outboundContactRefusal,
                ) { model.saveClientFields(SAVE_OB_CONTACT, mapOf("outbound_contact" to it.ifEmpty { null })) }
            }
        }
        item {
            PanelCard(Modifier.testTag("outbound_script_card")) {
                CardTitleRow("What she says", null, PillTone.NEUTRAL)
                // Multi-line and bounded by OUTBOUND_SCRIPT_MAX. As with the contact field, an
                // empty script is saved as null.
                SavedField(
                    f.outboundScript, "outbound_script", state.saves[SAVE_OB_SCRIPT],
                    placeholder = {
                        Text(
                            "I saw we missed your call earlier \u2014 I can get you booked in now if you like. What day suits you?",
                            color = TextMuted,
                            fontSize = 12.sp
                        )
                    },
                    singleLine = false,
                    maxLength = OUTBOUND_SCRIPT_MAX,
                ) { model.saveClientFields(SAVE_OB_SCRIPT, mapOf("outbound_script" to it.ifEmpty { null })) }
                BodyText("How she opens every call:", muted = true)
                // The opening shown here is built from clientFacts by outboundOpeningText on each
                // composition.
                BodyText(outboundOpeningText(f), modifier = Modifier.testTag("outbound_opening"))
            }
        }
        // The count pill shows the size of the candidate list, including "0" when it is empty.
        item { CardTitleRow("People she would ring back", candidates.size.toString(), PillTone.NEUTRAL, "outbound_candidates_count") }
        if (candidates.isEmpty()) item { BodyText("Nobody right now: every caller from the last six months booked, or left no number she may ring.", muted = true) }
        // Items are keyed by number, so a number may appear at most once in candidates; LazyColumn
        // throws on duplicate keys.
        items(candidates, key = { it.number }) { c ->
            PanelCard(Modifier.testTag("outbound_candidate_${c.number}")) {
                FactRow("Number", c.number)
                // The formatter carries the business zone, so the Instant prints in the business's
                // local time, e.g. "Mar 4, 2:05 PM".
                FactRow("Last call", DateTimeFormatter.ofPattern("MMM d, h:mm a").withZone(zone).format(c.at))
                FactRow("Calls", c.calls.toString())
                if (c.summary.isNotBlank()) BodyText(c.summary)
            }
        }
    }
}
