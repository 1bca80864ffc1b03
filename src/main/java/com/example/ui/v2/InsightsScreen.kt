/*
 * Renders the insights screen as one lazy list whose content depends on the plan's chat-only flag.
 * Chat-only accounts see lead and plan tiles and a link to the chatbot tab. Other accounts see a
 * period picker, call-count tiles, an hourly bar chart, outcome meters and a booking-value
 * calculator. Call figures come from insightsFor over the held calls and are remembered until the
 * period, call list or zone changes. Taps never change figures directly: they go through the view
 * model (setPeriod, selectCategory with setTab, loadLiveCalls), and the screen recomposes from the
 * new state. Only the custom-period sheet flag and the booking value are held locally.
 */
package com.example.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.CallCategory
import com.example.model.Period
import com.example.model.insightsFor
import com.example.model.periodLabel
import com.example.model.periodPhrase
import com.example.model.talkTimeLabel
import com.example.model.trialSentence
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab
import java.time.Instant
import java.time.LocalDate
import java.util.Locale

/**
 * Passing today fixes the date that the period control and the custom sheet work from. When it is
 * null, the date comes from viewModel.businessToday() on each composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InsightsScreen(
    uiState: AppUiState,
    viewModel: AppViewModel,
    modifier: Modifier = Modifier,
    today: LocalDate? = null,
) {
    val colors = v2
    val zone = uiState.businessZoneId
    // This local shadows the parameter. From here on, every use of today, including the sheet's
    // Clear action, sees the resolved date rather than a possible null.
    val today = today ?: viewModel.businessToday()
    val period = uiState.period
    // This one flag chooses between the two bodies below and also hides the calls-load error. A
    // chat-only account therefore never sees call figures or call errors.
    val chatOnly = uiState.userProfile.planFeatures.chatOnly

    // Counted from the calls we hold, in the business's time zone.
    val insights = remember(period, uiState.callsList, zone) { insightsFor(period, zone, uiState.callsList) }

    // Saveable, so an open custom-period sheet stays open after a configuration change such as
    // rotation.
    var showCustom by rememberSaveable { mutableStateOf(false) }
    // The booking value is only kept for this screen.
    var bookingValue by rememberSaveable { mutableStateOf(450f) }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(colors.bg).testTag("v2_insights_list"),
        contentPadding = PaddingValues(start = SCREEN_MARGIN, top = 12.dp, end = SCREEN_MARGIN, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The sample-data note needs both conditions. A signed-in user never sees it, even if
        // previewMode is set.
        if (!uiState.isSignedIn && uiState.previewMode) {
            item {
                Note(
                    "Preview with sample data. Nothing here is a real customer.",
                    colors.accentSoft, colors.accentSoftInk, "insights_preview"
                )
            }
        }
        if (!chatOnly) {
            // The card appears only while callsLoadError is non-null. It disappears once a reload
            // clears the error in state.
            uiState.callsLoadError?.let { err ->
                item {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(colors.urgentSoft)
                            .padding(14.dp)
                            .testTag("insights_calls_error")
                    ) {
                        Text("Your calls did not load. $err", color = colors.urgent, fontSize = 14.sp)
                        // Here clickable comes before padding, so the padded 12dp above and below
                        // is part of the tap area. With heightIn, this keeps the target at least
                        // 48dp tall.
                        Text(
                            "Try again",
                            color = colors.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.heightIn(min = 48.dp)
                                .clickable { viewModel.loadLiveCalls() }.padding(vertical = 12.dp)
                        )
                    }
                }
            }
        }

        if (chatOnly) {
            item {
                SectionTitle(
                    "Your chatbot",
                )
            }
            item {
                Text(
                    "This is what your widget listens for — it is already on your site.",
                    color = colors.ink2, fontSize = 15.sp
                )
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The value is the number of leads currently held, even when loading failed.
                    // In that case the label changes and highlight gives the tile a red frame and
                    // red number, so a 0 reads as an error rather than no leads.
                    Stat(
                        value = uiState.leads.size.toString(),
                        label = if (uiState.leadsLoadError != null) "Leads (did not load)" else "Web leads",
                        highlight = uiState.leadsLoadError != null,
                        testTag = "insights_leads",
                        modifier = Modifier.weight(1f)
                    )
                    Stat(
                        value = uiState.userProfile.planName.removePrefix("Chat ").ifBlank { "—" },
                        label = "Plan",
                        highlight = false,
                        testTag = "insights_plan",
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            item {
                // Again clickable comes before padding, so the whole card, including its 16dp
                // inset, switches to the chatbot tab.
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                        .background(colors.card).border(1.dp, colors.line, RoundedCornerShape(18.dp))
                        .clickable { viewModel.setTab(NavigationTab.CHATBOT) }.padding(16.dp)
                        .testTag("insights_chatbot_link"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Website chatbot", color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text("Your snippet, your plan, and where to change the look", color = colors.ink2, fontSize = 15.sp)
                    }
                    Icon(Icons.Outlined.ChevronRight, null, tint = colors.muted)
                }
            }
        } else {
            // overview
            item {
                // Preset choices go straight to setPeriod. The calendar choice only raises the
                // local flag, and that opens the bottom sheet drawn after the list.
                PeriodControl(
                    period = period,
                    today = today,
                    onPick = { viewModel.setPeriod(it) },
                    onOpenCalendar = { showCustom = true },
                )
            }
            item {
                Text(
                    periodLabel(period), color = colors.muted, fontSize = 15.sp,
                    modifier = Modifier.testTag("insights_period_label"), fontWeight = FontWeight.Medium
                )
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // the count tiles open the calls they count
                        Stat(
                            value = insights.answered.toString(),
                            label = "Calls answered", highlight = false, testTag = "insights_answered",
                            modifier = Modifier.weight(1f),
                            onClick = { viewModel.selectCategory(CallCategory.ALL); viewModel.setTab(NavigationTab.CALLS) }
                        )
                        // The label is singular only when exactly one lead is counted. As with the
                        // other count tiles, the category is set before the tab changes, so the
                        // calls tab opens already filtered.
                        Stat(
                            value = insights.leads.toString(),
                            label = if (insights.leads == 1) "Lead" else "Leads", highlight = false, testTag = "insights_leads",
                            modifier = Modifier.weight(1f),
                            onClick = { viewModel.selectCategory(CallCategory.LEADS); viewModel.setTab(NavigationTab.CALLS) }
                        )
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Stat(
                            value = insights.booked.toString(),
                            label = "Booked", highlight = false, testTag = "insights_booked",
                            modifier = Modifier.weight(1f),
                            onClick = { viewModel.selectCategory(CallCategory.BOOKED); viewModel.setTab(NavigationTab.CALLS) }
                        )
                        // No onClick is passed, so Stat draws this tile without clickable and
                        // tapping it does nothing.
                        Stat(
                            value = talkTimeLabel(insights.talkSeconds),
                            label = "Time on calls", highlight = false, testTag = "insights_talk",
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
            // Shown only when insightsFor reports the call list as capped. The figures above may
            // then undercount the period.
            if (insights.callsCapped) item {
                Text(
                    "Counted from your latest 100 calls; there may be more in this period.",
                    color = colors.muted, fontSize = 13.sp, modifier = Modifier.testTag("insights_capped")
                )
            }

            item {
                SectionTitle(
                    "Busiest hours",
                    modifier = Modifier.padding(
                        top = 6.dp,
                    ),
                )
            }
            item {
                val peak = insights.peak
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                        .background(colors.card).border(1.dp, colors.line, RoundedCornerShape(18.dp))
                        .padding(16.dp).testTag("insights_hours")
                ) {
                    Text(
                        when {
                            // The branches are checked in order. A known peak wins, then calls
                            // without times, and only when nothing was answered does the period
                            // read as empty.
                            peak != null -> "Most calls came in around ${peak.label.peakWords()}."
                            // Calls arrived but none carried a time: "no calls
                            // yet" would be a lie.
                            insights.answered > 0 ->
                                "These calls carry no time of day, so there is no busiest hour to show."
                            else ->
                                "No calls ${periodPhrase(period)} yet."
                        },
                        color = colors.ink2, fontSize = 15.sp,
                        modifier = Modifier.testTag("insights_peak")
                    )
                    if (peak != null) {
                        Spacer(Modifier.height(14.dp))
                        // The tallest bin sets the scale. The floor of 1 keeps the division below
                        // defined even if every bin were 0.
                        val maxCalls = insights.bins.maxOf { it.calls }.coerceAtLeast(1)
                        Row(
                            modifier = Modifier.fillMaxWidth().height(120.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Bottom
                        ) {
                            insights.bins.forEach { bin ->
                                val top = bin.calls == peak.calls && bin.calls > 0
                                Column(
                                    modifier = Modifier.weight(1f).fillMaxHeight(),
                                    verticalArrangement = Arrangement.Bottom,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text(
                                        bin.calls.toString(), color = if (top) colors.accent else colors.muted,
                                        fontSize = 13.sp, fontWeight = FontWeight.Bold
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    // The bar's share of the column is its calls over maxCalls.
                                    // For example, 3 calls against a maximum of 12 fills 0.25. An
                                    // empty bin is clamped up to 0.04, so a sliver still marks it.
                                    // weight with fill = false lets the bar use the space left
                                    // after the count and label without being stretched to fill
                                    // it.
                                    Box(
                                        modifier = Modifier.fillMaxWidth(0.7f).weight(1f, fill = false)
                                            .fillMaxHeight((bin.calls.toFloat() / maxCalls).coerceIn(0.04f, 1f))
                                            .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp))
                                            .background(if (top) colors.accent else colors.barTrack)
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    Text(bin.label, color = colors.ink2, fontSize = 12.sp, maxLines = 1)
                                }
                            }
                        }
                    }
                }
            }

            item {
                SectionTitle(
                    "What the calls became",
                    modifier = Modifier.padding(
                        top = 6.dp,
                    ),
                )
            }
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                        .background(colors.card).border(1.dp, colors.line, RoundedCornerShape(18.dp))
                        .padding(16.dp).testTag("insights_capture"),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Both meters use answered calls as their total, so their percentages are
                    // shares of the same count and need not add up to 100.
                    Meter("Became a lead or a booking", insights.captured, insights.answered, colors.accent, "insights_capture_meter")
                    Meter("Marked handled", insights.handled, insights.answered, colors.live, "insights_handled_meter")
                }
            }

            item {
                SectionTitle(
                    "Booking value",
                    modifier = Modifier.padding(
                        top = 6.dp,
                    ),
                )
            }
            item {
                // The dollar amount exists only on this screen.
                Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
                        .background(colors.card).border(1.dp, colors.line, RoundedCornerShape(18.dp))
                        .padding(16.dp).testTag("insights_value"),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("One booking is worth", color = colors.ink2, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text(bookingValue.toInt().dollars(), color = colors.accent, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    }
                    // Twenty-three steps split 100 to 2500 into 24 equal gaps, so the thumb snaps
                    // to whole hundreds: 100, 200, and so on up to 2500.
                    Slider(
                        value = bookingValue, onValueChange = { bookingValue = it },
                        valueRange = 100f..2500f, steps = 23,
                        modifier = Modifier.testTag("insights_value_slider"),
                        colors = SliderDefaults.colors(
                            thumbColor = colors.accent,
                            activeTrackColor = colors.accent,
                            inactiveTrackColor = colors.barTrack,
                            activeTickColor = Color.Transparent,
                            inactiveTickColor = Color.Transparent,
                        )
                    )
                    // The total is integer arithmetic on the truncated slider value. For example,
                    // 3 bookings at 450 gives 1350, shown as "$1,350". With zero bookings it reads
                    // "0 bookings × $450 = about $0".
                    Text(
                        "${insights.booked} ${if (insights.booked == 1) "booking" else "bookings"} × ${bookingValue.toInt().dollars()} = about ${(insights.booked * bookingValue.toInt()).dollars()}",
                        color = colors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("insights_value_sum")
                    )
                    // Math on your input, labelled as such.
                    Text(
                        "Arithmetic on the value you set, not money booked or measured. Only on this screen; it is not saved.",
                        color = colors.muted, fontSize = 13.sp
                    )
                }
            }
        }

        val facts = uiState.clientFacts
        // Evaluated with the current instant on every recomposition. The note is placed after both
        // branches, so chat-only accounts get it too, but only when signed in and trialSentence
        // returns a sentence.
        val trial = trialSentence(facts.subscriptionStatus, facts.trialEndsAt, facts.plan, Instant.now())
        if (uiState.isSignedIn && trial != null) {
            item { Note(trial, colors.accentSoft, colors.accentSoftInk, "insights_trial") }
        }
    }

    if (showCustom) {
        // Passing true opens the sheet fully expanded, without a half-open stop. Dismissing only
        // lowers the flag, while Apply and Clear both set a period first and then close the sheet.
        ModalBottomSheet(onDismissRequest = { showCustom = false }, sheetState = rememberModalBottomSheetState(true), containerColor = colors.card) {
            PeriodSheetContent(
                current = period,
                today = today,
                onApply = { viewModel.setPeriod(it); showCustom = false },
                onClear = { viewModel.setPeriod(Period.thisMonth(today)); showCustom = false },
            )
        }
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    // A bold 22sp heading in the ink colour. Callers add spacing through the modifier, as the
    // insights sections do with 6dp of top padding.
    Text(text, color = v2.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = modifier)
}

/**
 * Draws a framed number tile. highlight switches the border to 2dp and turns both border and
 * number to the urgent colour. When onClick is null, clickable is left off entirely, so the tile
 * has no ripple and no click action. The tag goes on the whole tile, and the number gets the same
 * tag with "_n" appended so tests can read the value alone.
 */
@Composable
private fun Stat(
    value: String, label: String, highlight: Boolean, testTag: String, modifier: Modifier, onClick: (() -> Unit)? = null
) {
    val colors = v2
    val framed = modifier.heightIn(min = 96.dp).clip(RoundedCornerShape(18.dp)).background(colors.card)
        .border(if (highlight) 2.dp else 1.dp, if (highlight) colors.urgent else colors.line, RoundedCornerShape(18.dp))
    Column(
        modifier = (if (onClick != null) framed.clickable(onClick = onClick) else framed)
            .padding(12.dp).testTag(testTag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            value, color = if (highlight) colors.urgent else colors.ink,
            fontSize = 28.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag("${testTag}_n")
        )
        Text(label, color = colors.ink2, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun Meter(label: String, value: Int, total: Int, color: Color, testTag: String) {
    val colors = v2
    // With no calls the fraction is 0 and the figure shows a dash rather than 0%. Otherwise the
    // share is clamped to 0 to 1, and toInt truncates the percentage: 7 of 20 shows 35%, and 2 of
    // 3 shows 66%.
    val fraction = if (total == 0) 0f else (value.toFloat() / total).coerceIn(0f, 1f)
    Column(Modifier.fillMaxWidth().testTag(testTag)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = colors.ink2, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(if (total == 0) "—" else "${(fraction * 100).toInt()}%" , color = colors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(colors.barTrack)) {
            // The filled bar is drawn only for a positive fraction, so a zero share leaves just
            // the grey track.
            if (fraction > 0f) Box(Modifier.fillMaxWidth(fraction).height(8.dp).clip(RoundedCornerShape(4.dp)).background(color))
        }
        Spacer(Modifier.height(4.dp))
        // The plural follows the total, not the value, so it reads "0 of 1 call" and "1 of 2
        // calls".
        Text("$value of $total ${if (total == 1) "call" else "calls"}", color = colors.muted, fontSize = 13.sp)
    }
}

@Composable
private fun Note(text: String, background: Color, ink: Color, testTag: String) {
    val colors = v2
    // The border always uses the shared line colour. Only the fill and text colours come from the
    // caller, so preview and trial notes differ just in those.
    Text(
        text, color = ink, fontSize = 15.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(background)
            .border(1.dp, colors.line, RoundedCornerShape(16.dp)).padding(14.dp)
            .testTag(testTag)
    )
}

/**
 * Uses US digit grouping whatever the device locale, so 1350 becomes "$1,350" and 2500 becomes
 * "$2,500".
 */
private fun Int.dollars(): String = "$" + "%,d".format(Locale.US, this)

// A plain-English hour window.
private fun String.peakWords(): String = when (this) {
    "8a" -> "8 to 10 am" ; "10a" -> "10 am to noon" ; "12p" -> "noon to 2 pm"
    "2p" -> "2 to 4 pm" ; "4p" -> "4 to 6 pm" ; "6p" -> "6 to 8 pm" ; "8p" -> "8 to 10 pm"
    else -> "night (before 8 am or after 10 pm)"
}
