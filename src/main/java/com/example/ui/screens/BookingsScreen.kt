/*
 * Renders the bookings screen from an AppUiState snapshot and sends every user action to
 * AppViewModel, so the screen holds almost no state of its own. On each composition,
 * bookingSections splits uiState.appointments into upcoming, past and cancelled lists, using the
 * current instant and the business time zone. A card is expanded when its id equals
 * state.openBookingId, and that value is changed through toggleBooking. The move flow goes
 * openBookingMove, then pickBookingSlot, then confirmBookingMove, and is drawn from
 * state.bookingMove; cancelling needs a second, confirming tap before cancelBooking. Both flows
 * report progress through the "booking_move" and "booking_cancel" entries of uiState.saves.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.AppointmentItem
import com.example.model.BookingKind
import com.example.model.BookingMove
import com.example.model.SaveStatus
import com.example.model.bookingSections
import com.example.model.bookingWhenLabel
import com.example.model.slotWhenLabel
import com.example.ui.components.BodyText
import com.example.ui.components.CardTitleRow
import com.example.ui.components.FactRow
import com.example.ui.components.PanelCard
import com.example.ui.components.PillTone
import com.example.ui.components.PrimaryAction
import com.example.ui.components.SaveLine
import com.example.ui.components.ScreenHeader
import com.example.ui.components.SecondaryAction
import com.example.ui.components.SectionLabel
import com.example.ui.components.StatusPill
import com.example.ui.theme.AmberCore
import com.example.ui.theme.LocalAppColors
import com.example.ui.theme.ObsidianBackground
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.RoseBadge
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import java.time.Instant
import java.time.ZoneId

// ── Bookings — the appointment ledger ────────────────────────────────────────
//
// Three sections in the business zone: UPCOMING, PAST and CANCELLED. A card
// expands to the number, confirmation code and notes, with Move + Cancel
// actions below for upcoming bookings that carry a confirmation code.

@Composable
fun BookingsScreen(uiState: AppUiState, viewModel: AppViewModel, modifier: Modifier = Modifier) {
    // One zone drives both the section split and every time label, so what counts as "past" and
    // what the labels show both follow the business clock rather than the device clock.
    val zone = uiState.businessZoneId
    // The instant is not remembered, so it is read again on every recomposition. A booking moves
    // from upcoming to past only when something else triggers a redraw, because nothing here ticks
    // on a timer.
    val now = Instant.now()
    val sections = bookingSections(uiState.appointments, now, zone)
    // The loading card shows only for a signed-in user with a fetch in flight, no live data yet
    // and no error. Example: isLoadingCalls=true and callsAreLive=true gives loading=false, so a
    // refresh keeps the current list on screen and only the button text changes.
    val loading = uiState.isSignedIn && uiState.isLoadingCalls && !uiState.callsAreLive
        && uiState.appointmentsLoadError == null

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(ObsidianBackground)
            .padding(horizontal = 16.dp)
            .testTag("bookings_list"),
        contentPadding = PaddingValues(top = 10.dp, bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The subtitle shows the zone id, so the user can tell which clock the listed times are
        // in.
        item {
            ScreenHeader(
                title = "Bookings",
                subtitle = "Every appointment on your line, on your business's clock (${zone.id})."
            )
        }

        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The button is disabled while a load runs, so repeated taps cannot start
                // overlapping loadLiveCalls requests.
                SecondaryAction(
                    text = if (uiState.isLoadingCalls) "Refreshing…" else "Refresh",
                    onClick = { viewModel.loadLiveCalls() },
                    tag = "bookings_refresh_btn",
                    enabled = !uiState.isLoadingCalls
                )
                PrimaryAction(
                    text = "Add a booking",
                    onClick = { viewModel.openAddAppointmentDialog() },
                    tag = "bookings_add_btn"
                )
            }
        }

        // The preview notice appears only when the user is signed out and preview mode is on;
        // signed-in users never see it.
        if (!uiState.isSignedIn && uiState.previewMode) {
            item { PreviewDataCard("These bookings are made up so you can look around. Sign in to see your own diary.") }
        }

        // Warn when Google Calendar isn't connected.
        if (uiState.isSignedIn && uiState.clientFacts.loaded &&
            uiState.clientFacts.googleConnectedAt.isBlank()
        ) {
            // The check on clientFacts.loaded keeps this warning from flashing before the facts
            // arrive, because an unloaded googleConnectedAt would also be blank.
            item {
                PanelCard(
                    modifier = Modifier.testTag("bookings_gcal_warn"),
                    tone = AmberCore.copy(alpha = 0.5f)
                ) {
                    BodyText(
                        "Google Calendar isn't connected, so the line cannot see when you are already busy " +
                            "— it will happily offer an hour you have given to someone else."
                    )
                    SecondaryAction(
                        text = "Connect it",
                        onClick = { viewModel.connectGoogleCalendar() },
                        tag = "bookings_gcal_connect_btn"
                    )
                }
            }
        }

        when {
            // Only one of these branches renders. Because loading already requires a null error,
            // the error card and the loading card can never appear together, and either one
            // replaces the whole list.
            loading -> item {
                EmptyState(
                    heading = "Loading your bookings…",
                    body = "Reading your appointments from your line now.",
                    demoMode = false
                )
            }
            // On error, the list is left out entirely rather than showing stale or partial
            // appointments next to the message.
            uiState.appointmentsLoadError != null -> item {
                PanelCard(
                    modifier = Modifier.testTag("bookings_error"),
                    tone = RoseBadge.copy(alpha = 0.5f)
                ) {
                    Text(
                        "COULDN'T LOAD YOUR BOOKINGS",
                        color = RoseBadge,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                    // The error value is placed into the text by string interpolation, so whatever
                    // its string form is appears as written.
                    BodyText("${uiState.appointmentsLoadError} — nothing is listed below rather than someone else's diary.")
                    SecondaryAction(
                        text = "Try again",
                        onClick = { viewModel.loadLiveCalls() },
                        tag = "bookings_retry_btn",
                        enabled = !uiState.isLoadingCalls
                    )
                }
            }
            else -> {
                // Upcoming first, then past and cancelled when there are any.
                item {
                    SectionLabel("Upcoming")
                }
                // The Upcoming heading is always shown and falls back to an empty-state card. Past
                // and Cancelled get a heading only when they have entries.
                if (sections.upcoming.isEmpty()) {
                    item {
                        EmptyState(
                            heading = "No upcoming bookings",
                            body = "Nothing on the calendar. When the line books a caller it shows up here, " +
                                "and the hour is off the table for everyone else.",
                            demoMode = uiState.previewMode
                        )
                    }
                } else {
                    // Each section adds its own prefix to the key, so an id that appears in two
                    // lists still gives LazyColumn unique keys, for example "up-7" and "past-7".
                    items(sections.upcoming, key = { "up-${it.id}" }) { appt ->
                        BookingCard(appt, BookingKind.UPCOMING, uiState, viewModel)
                    }
                }

                if (sections.past.isNotEmpty()) {
                    item { SectionLabel("Past") }
                    items(sections.past, key = { "past-${it.id}" }) { appt ->
                        BookingCard(appt, BookingKind.PAST, uiState, viewModel)
                    }
                }
                if (sections.cancelled.isNotEmpty()) {
                    item {
                        SectionLabel("Cancelled")
                    }
                    // The "cx-" prefix keeps cancelled-row keys apart from the "up-" and "past-"
                    // keys.
                    items(sections.cancelled, key = { "cx-${it.id}" }) { appt ->
                        BookingCard(appt, BookingKind.CANCELLED, uiState, viewModel)
                    }
                }
            }
        }
    }
}

/** A card saying there is nothing to list (or nothing yet); in preview mode it is marked as such. */
@Composable
private fun EmptyState(heading: String, body: String, demoMode: Boolean) {
    PanelCard {
        CardTitleRow(heading, if (demoMode) "Preview" else null, PillTone.NEUTRAL)
        BodyText(body)
    }
}

/**
 * Draws one appointment card. The header row toggles expansion through the view model, and the
 * expanded body adds the booking's facts plus actions chosen by its kind and confirmation code.
 * Expansion lives in shared state, so at most one card with a given id is open.
 */
@Composable
private fun BookingCard(
    item: AppointmentItem,
    kind: BookingKind,
    state: AppUiState,
    model: AppViewModel
) {
    val context = LocalContext.current
    val accent = LocalAppColors.current.accent
    val zone = state.businessZoneId
    // Equality with the single openBookingId means that opening one card closes any other, with no
    // per-card flag.
    val expanded = state.openBookingId == item.id
    PanelCard(
        modifier = Modifier.testTag("booking_${item.id}"),
        tone = if (expanded) accent.copy(alpha = 0.5f) else null
    ) {
        // Header row: caller + when + the section's own status word.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { model.toggleBooking(item.id) }
                .testTag("booking_head_${item.id}"),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // A blank name shows as "Caller", so the header never has an empty title line.
                Text(
                    text = item.clientName.ifBlank { "Caller" },
                    color = TextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = bookingWhenLabel(item, zone),
                    color = TextSecondary,
                    fontSize = 13.sp
                )
                if (item.clientPhone.isNotBlank()) {
                    Text(
                        item.clientPhone,
                        color = TextSecondary,
                        fontSize = 13.sp
                    )
                }
                // A line is always drawn for the code, either the code itself in monospace or a
                // placeholder, which keeps card heights consistent.
                if (item.confirmationCode.isNotBlank()) {
                    Text(
                        item.confirmationCode,
                        color = TextMuted,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace
                    )
                } else {
                    Text(
                        "No confirmation code",
                        color = TextMuted,
                        fontSize = 12.sp
                    )
                }
            }
            // The pill maps kinds to tones: upcoming is GOOD, past is NEUTRAL and cancelled is
            // BAD. The `when` must cover every BookingKind.
            StatusPill(
                text = kind.label,
                tone = when (kind) {
                    BookingKind.UPCOMING -> PillTone.GOOD
                    BookingKind.PAST -> PillTone.NEUTRAL
                    BookingKind.CANCELLED -> PillTone.BAD
                },
                modifier = Modifier.testTag("booking_kind_${item.id}")
            )
        }

        if (expanded) {
            HorizontalDivider(color = ObsidianCardBorder)
            // Full number (tap to dial), code, who took it and any notes.
            val dialDigits = item.clientPhone.filter { it.isDigit() || it == '+' }
            FactRow(
                label = "Number",
                value = item.clientPhone.ifBlank { "Not left" },
                valueColor = if (dialDigits.isBlank()) TextMuted else accent,
                onClick = if (dialDigits.isBlank()) null else {
                    {
                        // ACTION_DIAL only opens the dialer with the number filled in. runCatching
                        // swallows the exception thrown when no app can handle the intent, and the
                        // trailing Unit makes the lambda return Unit instead of a Result.
                        runCatching {
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_DIAL,
                                    Uri.parse("tel:$dialDigits")
                                )
                            )
                        }
                        Unit
                    }
                }
            )
            FactRow(
                label = "Code",
                value = item.confirmationCode.ifBlank { "None" }
            )
            // bookedBy is shown as it is, with no blank fallback, unlike the number and code rows.
            FactRow(label = "Taken by", value = item.bookedBy)
            if (item.serviceRequested.isNotBlank()) {
                FactRow(label = "Notes", value = item.serviceRequested)
            }

            when {
                // Cancelled and past are checked before the code, so those bookings never get
                // actions even when they carry a confirmation code.
                kind == BookingKind.CANCELLED -> {
                    BodyText("This booking is cancelled. The hour it held is free again.")
                }
                kind == BookingKind.PAST -> {
                    BodyText(
                        "This appointment time has passed, so there is nothing to move or cancel.",
                        muted = true
                    )
                }
                item.confirmationCode.isBlank() -> {
                    BodyText(
                        "This booking has no confirmation code, so it cannot be moved or cancelled " +
                            "from here — the server has nothing to authorise the change with. " +
                            "Ring the customer instead.",
                        modifier = Modifier.testTag("booking_no_code")
                    )
                }
                else -> {
                    // Move and Cancel read separate save entries, so a status from one flow does
                    // not show under the other's controls.
                    MoveSection(item, state.bookingMove, state.saves["booking_move"], zone, model)
                    CancelSection(item, state.saves["booking_cancel"], model)
                }
            }
        }
    }
}

/**
 * Moves a booking to a time the server offers. One shared bookingMove state belongs to whichever
 * appointment id it names, and this card shows its slots only when that id is its own.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MoveSection(
    item: AppointmentItem,
    move: BookingMove,
    save: SaveStatus?,
    zone: ZoneId,
    model: AppViewModel
) {
    val accent = LocalAppColors.current.accent
    SectionLabel("Move it")
    BodyText(
        "The only path that moves the Google event too, so the old hour is offered again instead of staying blocked.",
        muted = true
    )

    // Because bookingMove holds a single apptId, opening the move for another booking takes the
    // state over, and this card goes back to showing the open button.
    val mine = move.apptId == item.id
    if (!mine) {
        SecondaryAction(
            text = "Show the times it will take",
            onClick = { model.openBookingMove(item.id) },
            tag = "booking_move_open"
        )
    } else {
        // Loading has priority, then error, then an empty slot list, and only then the picker.
        when {
            move.loading -> BodyText(
                "Asking the booking engine which times it will take…",
                modifier = Modifier.testTag("booking_move_loading")
            )
            move.error.isNotBlank() -> {
                Text(
                    text = move.error,
                    modifier = Modifier.testTag("booking_move_error"),
                    color = RoseBadge,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
                SecondaryAction(
                    text = "Try again",
                    onClick = { model.openBookingMove(item.id) },
                    tag = "booking_move_retry"
                )
            }
            move.slots.isEmpty() -> BodyText(
                "The engine offered no other times for this booking — every open hour in range is taken or blocked. " +
                    "Cancel it and book fresh, or ring the customer."
            )
            else -> {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each slot splits into an ISO start and a display label. Selection is found
                    // by comparing the ISO start with move.pick, so pick stores the ISO string,
                    // not the label.
                    move.slots.forEachIndexed { idx, (isoStart, label) ->
                        val selected = isoStart == move.pick
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (selected) accent.copy(alpha = 0.18f) else ObsidianCard
                                )
                                .border(
                                    1.dp,
                                    if (selected) accent else ObsidianCardBorder,
                                    RoundedCornerShape(8.dp)
                                )
                                .clickable { model.pickBookingSlot(isoStart) }
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                                .testTag("booking_slot_$idx")
                        ) {
                            Text(
                                label,
                                color = if (selected) accent else TextPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
                // The button stays disabled until a slot is picked and while a move is in flight.
                // Its text formats the picked ISO start in the business zone.
                PrimaryAction(
                    text = if (move.pick.isNotBlank())
                        "Move to ${slotWhenLabel(move.pick, zone)}" else "Pick a time above",
                    onClick = { model.confirmBookingMove(item.id) },
                    tag = "booking_move_go",
                    enabled = move.pick.isNotBlank() && !move.moving
                )
                BodyText(
                    "These are the only times the server will accept for this booking — " +
                        "they come back with the booking itself, not from a grid this phone drew.",
                    muted = true
                )
            }
        }
    }
    // The status comes from the one "booking_move" entry, not one per booking, and it is drawn
    // whether or not this card owns the move state.
    SaveLine(save, "booking_move_msg")
}

/**
 * Cancels a booking after a two-step confirm, where the first tap only arms the real cancel
 * button.
 */
@Composable
private fun CancelSection(
    item: AppointmentItem,
    save: SaveStatus?,
    model: AppViewModel
) {
    // armed is local UI state keyed on item.id. It resets when the id changes, or when the card
    // collapses and this section leaves composition.
    var armed by remember(item.id) { mutableStateOf(false) }
    SectionLabel("Cancel it")
    BodyText(
        "Cancels the booking, removes it from your Google Calendar and frees that hour up again. " +
            "The customer is told by text.",
        muted = true
    )
    if (!armed) {
        SecondaryAction(
            text = "Cancel this booking",
            onClick = { armed = true },
            tag = "booking_cancel_btn"
        )
    } else {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null save counts as not saving, so the button is enabled until a save reports
            // saving=true. While saving, the button is disabled, which blocks repeat cancel calls.
            PrimaryAction(
                text = if (save?.saving == true) "Cancelling…" else "Yes, cancel it",
                onClick = { model.cancelBooking(item.id) },
                tag = "booking_cancel_yes",
                enabled = !(save?.saving == true),
                danger = true
            )
            SecondaryAction(
                text = "Keep it",
                onClick = { armed = false },
                tag = "booking_cancel_keep"
            )
        }
    }
    // The cancel status line is drawn in both the armed and unarmed states, so a result stays
    // visible after "Keep it".
    SaveLine(save, "booking_cancel_msg")
}
