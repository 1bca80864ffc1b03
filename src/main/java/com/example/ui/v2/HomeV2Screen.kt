package com.example.ui.v2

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RingVolume
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AppointmentStatus
import com.example.model.CallCategory
import com.example.model.CallRecord
import com.example.model.NeedsYouItem
import com.example.model.Period
import com.example.model.TextThread
import com.example.model.homeTiles
import com.example.model.needsYou
import com.example.model.periodLabel
import com.example.model.periodPhrase
import com.example.model.roiCountsSentence
import com.example.model.roiFacts
import com.example.model.trialSentence
import com.example.ui.screens.MUSE_CHIPS
import com.example.ui.theme.AmberCore
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.AmberLight
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import com.example.viewmodel.NavigationTab
import java.time.Instant
import java.time.ZoneId

/** Home: trial ribbon, Muse chips, the period's tiles, what needs the owner, and today's bookings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeV2Screen(state: AppUiState, model: AppViewModel, modifier: Modifier = Modifier) {
    val c = v2
    val zone = state.businessZoneId
    val today = model.businessToday()
    val period = state.period
    val threads = state.threads
    val chatOnly = state.userProfile.planFeatures.chatOnly
    val tiles = remember(period, state.callsList, state.leads, threads, zone) { homeTiles(period, zone, state.callsList, state.leads, threads) }
    val needs = remember(period, state.callsList, threads, zone) { needsYou(period, zone, state.callsList, threads) }
    val todays = state.appointments.filter { it.dateIso == today.toString() && it.status != AppointmentStatus.CANCELLED }
        .sortedWith(AppointmentTimeComparator())
    var showCustom by rememberSaveable { mutableStateOf(false) }

    LazyColumn(
        modifier = modifier.fillMaxSize().background(c.bg).testTag("v2_home_list"),
        contentPadding = PaddingValues(start = SCREEN_MARGIN, top = 12.dp, end = SCREEN_MARGIN, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Sample-data banner and free-trial card, shown in preview mode.
        if (!state.isSignedIn && state.previewMode) {
            /** Sample-data banner shown in preview mode. */
            item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, AmberCore.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                        .testTag("preview_mode_banner"),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = ObsidianCard),
                ) {
                    /*
                     * Body of the preview banner card; the 2dp spacing keeps the label and the explanation visually
                     * grouped.
                     */
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            text = "PREVIEW · SAMPLE DATA",
                            color = AmberCore,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        Text(
                            text = "These callers, appointments and numbers are made up so you can look around. Sign in to see your own line.",
                            color = TextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 16.sp
                        )
                    }
                }
            }
            /** Free-trial card shown in preview mode. */
            item {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp))
                        .testTag("preview_trial_card"),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = ObsidianCard),
                ) {
                    /*
                     * Body of the free-trial card; it is padded more (16dp) than the banner body (12dp), matching its
                     * larger corner radius.
                     */
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Text(
                            text = "Free trial",
                            color = TextPrimary,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The test tag sits on this text, separate from the card's own tag, so lookups can reach
                        // the trial wording directly; renaming either tag breaks lookups by the old name.
                        Text(
                            text = "Start your 7-day free trial on signup.example and your receptionist begins answering. Nothing is charged today, and you can cancel any time. Plans are managed on signup.example.",
                            color = TextSecondary,
                            fontSize = 12.sp,
                            lineHeight = 17.sp,
                            modifier = Modifier.testTag("preview_trial_line")
                        )
                    }
                }
            }
        }
        val facts = state.clientFacts
        if (state.isSignedIn) trialSentence(facts.subscriptionStatus, facts.trialEndsAt, facts.plan, Instant.now())?.let { trial ->
            item { Note(trial, "home_trial") }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(MUSE_CHIPS, key = { it }) { s ->
                    Box(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(c.accentSoft)
                            .clickable { model.askMuseFromHome(s) }
                            .padding(horizontal = 16.dp)
                            .testTag("home_chip_$s"),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(s, color = c.accentSoftInk, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
        if (!chatOnly) item {
            PeriodControl(period = period, today = today, onPick = { model.setPeriod(it) }, onOpenCalendar = { showCustom = true })
        }
        item {
            Text(periodLabel(period), color = c.muted, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.testTag("home_period_label"))
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Tile(tiles.answered, "Calls answered", "home_tile_answered", Modifier.weight(1f)) { showCalls(model, CallCategory.ALL) }
                    Tile(tiles.newLeads, "New leads", "home_tile_leads", Modifier.weight(1f)) { showCalls(model, CallCategory.LEADS) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Tile(tiles.booked, "Booked", "home_tile_booked", Modifier.weight(1f)) { showCalls(model, CallCategory.BOOKED) }
                    Tile(tiles.textsWaiting, "Texts waiting", "home_tile_texts", Modifier.weight(1f)) { model.setTab(NavigationTab.TEXTS) }
                }
            }
        }
        if (tiles.callsCapped) item {
            Text("Counted from your latest 100 calls; there may be more in this period.", color = c.muted, fontSize = 13.sp, modifier = Modifier.testTag("home_capped"))
        }
        item { SectionTitle("Needs you", Modifier.padding(top = 6.dp)) }
        if (needs.isEmpty()) item {
            Note("Nothing is waiting on you ${periodPhrase(period)}.", "home_needs_empty")
        }
        items(needs, key = { if (it is NeedsYouItem.Call) "call_${it.call.id}" else "text_${(it as NeedsYouItem.Text).thread.peer}" }) { item ->
            // Only Call rows read recordingsLocked from uiState, and only Text rows receive zone.
            when (item) {
                is NeedsYouItem.Call -> NeedsCallCard(
                    item.call,
                    state.userProfile.recordingsLocked,
                    model,
                )
                is NeedsYouItem.Text -> NeedsTextCard(item.thread, zone, model)
            }
        }
        if (todays.isNotEmpty()) {
            item { SectionTitle("Today's bookings", Modifier.padding(top = 6.dp)) }
            items(todays, key = { it.id }) { a ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.card).border(1.dp, c.line, RoundedCornerShape(18.dp))
                        .clickable { model.openAppointmentDetail(a) }.padding(16.dp).testTag("home_booking_${a.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(a.timeIso, color = c.accent, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(end = 14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(a.clientName, color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text(a.serviceRequested, color = c.ink2, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        if (!chatOnly && state.isSignedIn) item {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.card).border(1.dp, c.line, RoundedCornerShape(18.dp))
                    .clickable { model.startSimulatedCall() }.padding(16.dp).testTag("home_simulate_call"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.RingVolume,
                    contentDescription = "Simulate Call",
                    modifier = Modifier.size(16.dp),
                    tint = AmberLight
                )
                Text(
                    text = "Simulate Call",
                    color = c.ink,
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
            }
        }
        item {
            Text(roiCountsSentence(roiFacts(state.callsList, state.appointments)), color = c.muted, fontSize = 13.sp, modifier = Modifier.testTag("home_roi"))
        }
    }

    if (showCustom) {
        ModalBottomSheet(onDismissRequest = { showCustom = false }, sheetState = rememberModalBottomSheetState(true), containerColor = c.card) {
            PeriodSheetContent(
                current = period,
                today = today,
                onApply = { model.setPeriod(it); showCustom = false },
                onClear = { model.setPeriod(Period.thisMonth(today)); showCustom = false },
            )
        }
    }
}

private fun showCalls(model: AppViewModel, category: CallCategory) {
    model.selectCategory(category)
    // Chat-only plans have no Calls tab; their phone slot is Leads.
    model.setTab(if (NavigationTab.CALLS in model.uiState.value.tabs) NavigationTab.CALLS else NavigationTab.LEADS)
}

/** A call waiting on the owner: tap opens it; call back, text back, play the recording, or mark it handled. */
@Composable
fun NeedsCallCard(call: CallRecord, recordingsLocked: Boolean, vm: AppViewModel) {
    val c = v2
    val ui by vm.uiState.collectAsState()
    val playing = ui.playingRecordingCallId == call.id
    val number = call.callerNumber.ifBlank { call.phoneNumber }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.card)
            .border(1.dp, if (call.urgent) c.urgent.copy(0.6f) else c.line, RoundedCornerShape(18.dp))
            .clickable { vm.selectCall(call) }.padding(16.dp).testTag("needs_call_${call.id}"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(call.callerName, Modifier.weight(1f), color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(call.timestamp, color = c.muted, fontSize = 13.sp)
        }
        if (call.urgent) Text("Urgent", color = c.urgent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        if (call.summary.isNotBlank()) Text(call.summary, color = c.ink2, fontSize = 15.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (number.isNotBlank()) CardAction("Call back", "needs_call_back_${call.id}") { vm.openExternal("tel:$number") }
            if (number.isNotBlank()) CardAction("Text", "needs_text_back_${call.id}") { vm.replyToAnsweredCall(call) }
            if (call.recordingPath != null && !recordingsLocked) {
                CardAction(if (playing) "Stop" else "Play", "needs_play_${call.id}") {
                    if (playing) vm.stopCallRecording() else vm.playCallRecording(call.id)
                }
            }
            CardAction("Handled", "needs_handled_${call.id}") { vm.toggleCallHandled(call.id) }
        }
    }
}

/** A text thread waiting on a reply: tap opens the thread. */
@Composable
fun NeedsTextCard(thread: TextThread, zone: ZoneId, vm: AppViewModel) {
    val c = v2
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(c.card).border(1.dp, c.urgent.copy(0.6f), RoundedCornerShape(18.dp))
            .clickable { vm.setTab(NavigationTab.TEXTS); vm.openThread(thread.peer) }.padding(16.dp).testTag("needs_text_${thread.peer}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(prettyNumber(thread.peer), Modifier.weight(1f), color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(textTime(thread.last?.createdAt ?: "", zone), color = c.muted, fontSize = 13.sp)
        }
        Text(thread.last?.body ?: "", color = c.ink2, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("Waiting on you", color = c.urgent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun CardAction(label: String, tag: String, onClick: () -> Unit) {
    val c = v2
    Box(
        Modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(12.dp)).background(c.accentSoft).clickable(onClick = onClick)
            .padding(horizontal = 12.dp).testTag(tag),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = c.accentSoftInk, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun Tile(value: Int, label: String, tag: String, modifier: Modifier, onClick: () -> Unit) {
    val c = v2
    Column(
        modifier.heightIn(min = 96.dp).clip(RoundedCornerShape(18.dp)).background(c.card).border(1.dp, c.line, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(12.dp).testTag(tag),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value.toString(), color = c.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("${tag}_n"))
        Text(label, color = c.ink2, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
private fun Note(text: String, tag: String) {
    val c = v2
    Text(
        text, color = c.accentSoftInk, fontSize = 15.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.accentSoft)
            .border(1.dp, c.line, RoundedCornerShape(16.dp)).padding(14.dp).testTag(tag),
    )
}
