/*
 * Builds the review-request settings screen as a lazy list of cards over state.clientFacts: a
 * status card with the switch, an explanation card, the review link field and a row of delay
 * choices. It shows a preview banner in signed-out preview mode. When the user is signed in but
 * the facts have not loaded, it stops after a loading card. Each control writes one field through
 * saveClientFields under its own save key, and its status comes from state.saves for that key. The
 * badge text, plan gate, link check and selected delay come from model helpers, and this file only
 * decides how they are shown.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.REVIEW_DELAYS
import com.example.model.planGateNote
import com.example.model.planGated
import com.example.model.reviewBadge
import com.example.model.reviewDelay
import com.example.model.reviewLinkRefusal
import com.example.ui.components.BodyText
import com.example.ui.components.CardTitleRow
import com.example.ui.components.PanelCard
import com.example.ui.components.PillTone
import com.example.ui.components.SaveLine
import com.example.ui.components.ScreenHeader
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.SAVE_FOLLOWUP
import com.example.viewmodel.SAVE_REVIEW_DELAY
import com.example.viewmodel.SAVE_REVIEW_LINK

/** Review requests: one text after the job with the business's review link, on Growth and above. */
@Composable
fun ReviewsScreen(state: AppUiState, model: AppViewModel) {
    val f = state.clientFacts
    val gated = planGated(f.plan)
    // Taken from the composition-local app colours, so the selected delay chip follows the current
    // theme's accent.
    val accent = LocalAppColors.current.accent
    LazyColumn(
        Modifier.fillMaxSize().background(ObsidianBackground).padding(horizontal = 16.dp).testTag("reviews_list"),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "Review Requests",
                subtitle = "One text to your customer after the job, asking for a review, with your own review link in it. Sent once, never twice, and never to somebody who cancelled."
            )
        }
        // The banner shows only to a signed-out user in preview mode, and the cards below still
        // render.
        if (!state.isSignedIn && state.previewMode) item {
            PreviewDataCard("Nothing here is your business. Sign in to set up your own review requests.")
        }
        // Signed in with facts not loaded: only the header and the loading card appear.
        if (state.isSignedIn && !f.loaded) {
            item {
                // Tests or tooling that find the loading card by this tag stop matching if the string
                // changes.
                PanelCard(
                    modifier = Modifier.testTag("reviews_loading"),
                ) {
                    BodyText(
                        text = "Reading your business settings…"
                    )
                }
            }
            // Returning from the builder skips the state, link and delay cards until the facts
            // load.
            return@LazyColumn
        }
        item {
            PanelCard(Modifier.testTag("reviews_state_card")) {
                // reviewBadge works from the link and the plan. Only the exact string "On" earns
                // the good tone, and any other text is neutral.
                val badge = reviewBadge(f.reviewLink, f.plan)
                CardTitleRow("Ask for a review", badge, if (badge == "On") PillTone.GOOD else PillTone.NEUTRAL, "reviews_badge")
                if (gated) BodyText(planGateNote(f.plan, "Review requests"), modifier = Modifier.testTag("reviews_gate"))
                // On a gated plan the switch is disabled unless it is already on, so it can be
                // turned off but not on. A toggle saves followup_enabled under SAVE_FOLLOWUP.
                SettingSwitch(
                    "Send review requests", "The text goes out once the booking is done, not before.",
                    f.followupEnabled, "reviews_switch", enabled = !gated || f.followupEnabled,
                ) { model.saveClientFields(SAVE_FOLLOWUP, mapOf("followup_enabled" to it)) }
                SaveLine(state.saves[SAVE_FOLLOWUP], "reviews_switch_msg")
            }
        }
        item {
            PanelCard(
                content = {
                    CardTitleRow(
                        title = "Why it is worth doing",
                        pill = null,
                        tone = PillTone.NEUTRAL
                    )
                    BodyText(
                        text = "Reviews are how a local business gets found. A trade with " +
                            "forty reviews appears above one with four, and asking the same " +
                            "day is when people actually write them. The reason it does not " +
                            "happen is that nobody remembers to ask — which is the entire " +
                            "job this does."
                    )
                }
            )
        }
        item {
            PanelCard(Modifier.testTag("reviews_link_card")) {
                CardTitleRow("Your review link", null, PillTone.NEUTRAL)
                // The link is checked by reviewLinkRefusal, and a cleared field is saved as null
                // rather than an empty string.
                SavedField(
                    f.reviewLink, "review_link", state.saves[SAVE_REVIEW_LINK],
                    placeholder = {
                        Text(
                            text = "https://g.page/r/...",
                            color = TextMuted,
                            fontSize = 12.sp
                        )
                    },
                    refusal = ::reviewLinkRefusal,
                ) { model.saveClientFields(SAVE_REVIEW_LINK, mapOf("review_link" to it.ifEmpty { null })) }
            }
        }
        item {
            PanelCard(Modifier.testTag("reviews_delay_card")) {
                CardTitleRow("When it is sent", null, PillTone.NEUTRAL)
                BodyText("Hours after the appointment.", muted = true)
                // A chip is marked selected when its value equals this one. If the value matches
                // no entry in REVIEW_DELAYS, no chip is marked.
                val current = reviewDelay(f.reviewDelayH)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each entry becomes a tappable chip labelled in hours. A value of 24 would
                    // show "24 h" with the tag review_delay_24, and tapping it saves 24 as
                    // review_delay_h under SAVE_REVIEW_DELAY.
                    REVIEW_DELAYS.forEach { h ->
                        val sel = h == current
                        // A selected chip gets the accent for its text and border, a bold weight
                        // and an 18%-alpha accent fill. The others use the card colours.
                        Text(
                            "$h h",
                            color = if (sel) accent else TextSecondary,
                            fontSize = 12.sp,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (sel) accent.copy(alpha = 0.18f) else ObsidianCard)
                                .border(1.dp, if (sel) accent else ObsidianCardBorder, RoundedCornerShape(8.dp))
                                .clickable { model.saveClientFields(SAVE_REVIEW_DELAY, mapOf("review_delay_h" to h)) }
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                                .testTag("review_delay_$h"),
                        )
                    }
                }
                // One status line covers every delay chip, since all of them save under the same
                // SAVE_REVIEW_DELAY key.
                SaveLine(state.saves[SAVE_REVIEW_DELAY], "review_delay_msg")
            }
        }
    }
}
