/*
 * A booking dialog that collects a client name, a phone number, a day and an open time slot, then
 * hands the chosen slot to the caller. Picking a day in the month calendar stores it, clears any
 * chosen slot and reports the day as ISO text through onDateSelected. The caller answers by
 * passing back slots, slotsDate, loading and closedDay, and the dialog picks one of five views
 * from them: prompt, loading row, closed notice, fully booked notice or slot grid. Tapping a chip
 * stores its key and a display label, and submit passes both on once name, phone and slot are all
 * non-blank. slotChipTag turns slot labels into test tags.
 */
package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAlarm
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.AmberGold
import com.example.ui.theme.CyanGlow
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Dialog for booking an appointment into an open slot. The caller supplies the
 * open slots for the picked day and is told whenever a day is picked.
 */
@Composable
fun AddAppointmentDialog(
    onAddAppointment: (clientName: String, clientPhone: String, date: String, time: String) -> Unit,
    onDismiss: () -> Unit,
    // Open slots for the picked day (key + label).
    slots: List<Pair<String, String>> = emptyList(),
    // The date those slots belong to; while it differs from the picked day, a loading row shows.
    slotsDate: String = "",
    loading: Boolean = false,
    closedDay: Boolean = false,
    // Called with the picked day (ISO date) so its openings can be fetched.
    onDateSelected: (String) -> Unit = {}
) {
    // Form state is held with remember, so it survives recomposition but starts empty again each
    // time the dialog enters composition.
    var clientName by remember { mutableStateOf("") }
    var clientPhone by remember { mutableStateOf("") }
    // Null until the user picks a day. No openings are asked for before that, and the first branch
    // selected == null below shows a prompt.
    var selectedDate by remember { mutableStateOf<LocalDate?>(null) }
    // An empty key means no slot is chosen. canSubmit depends on it, and onDateClick resets it so
    // a slot from an earlier day can never be submitted.
    var selectedSlotKey by remember { mutableStateOf("") }
    // The text sent to onAddAppointment with the key. It is built in onSlotClick from the
    // formatted day and the chip label, and it is cleared together with the key.
    var selectedSlotLabel by remember { mutableStateOf("") }

    // usePlatformDefaultWidth = false removes the platform's width limit, so the Card's
    // fillMaxWidth(0.94f) decides the width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // screenHeightDp is in dp, so a screen 800dp tall caps the card at 704dp.
        val cfg = LocalConfiguration.current
        Card(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                // Capped height so the column below can scroll inside it.
                .heightIn(max = (cfg.screenHeightDp * 0.88f).dp)
                .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(20.dp))
                .testTag("add_appointment_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ObsidianSurface)
        ) {
            // Scrolling works because the card above has a maximum height; without that cap the
            // column would grow past the screen instead of scrolling.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .background(CyanGlow.copy(alpha = 0.25f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.AddAlarm,
                                contentDescription = null,
                                tint = CyanAccent,
                                modifier = Modifier.size(20.dp)
                            )
                        }
                        Column {
                            Text(
                                text = "Schedule New Appointment",
                                color = TextPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "Books on your live line, like a call would",
                                color = TextMuted,
                                fontSize = 11.sp
                            )
                        }
                    }

                    // The close icon calls the same onDismiss as a tap outside the dialog, so
                    // nothing typed or chosen is sent back.
                    IconButton(onClick = onDismiss) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close",
                            tint = TextSecondary
                        )
                    }
                }

                HorizontalDivider(color = ObsidianCardBorder)

                // Client Name
                OutlinedTextField(
                    value = clientName,
                    onValueChange = { clientName = it },
                    label = { Text("Client Name", color = TextMuted, fontSize = 12.sp) },
                    placeholder = { Text("e.g. Sarah Connor", color = TextMuted, fontSize = 13.sp) },
                    leadingIcon = { Icon(imageVector = Icons.Default.Person, contentDescription = null, tint = CyanAccent, modifier = Modifier.size(18.dp)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("input_apt_client_name"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = CyanAccent,
                        unfocusedBorderColor = ObsidianCardBorder
                    )
                )

                // Client Phone
                OutlinedTextField(
                    value = clientPhone,
                    onValueChange = { clientPhone = it },
                    label = { Text("Client Phone", color = TextMuted, fontSize = 12.sp) },
                    placeholder = { Text("e.g. +14155550100", color = TextMuted, fontSize = 13.sp) },
                    leadingIcon = { Icon(imageVector = Icons.Default.Phone, contentDescription = null, tint = CyanAccent, modifier = Modifier.size(18.dp)) },
                    supportingText = { Text("Include the country code. The confirmation text goes from your connected line.", color = TextMuted, fontSize = 10.sp) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("input_apt_client_phone"),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextPrimary,
                        unfocusedTextColor = TextPrimary,
                        focusedBorderColor = CyanAccent,
                        unfocusedBorderColor = ObsidianCardBorder
                    )
                )

                // Day picker and the open slots for the picked day
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "SELECT APPOINTMENT SLOT",
                        color = SapphireAura,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp
                    )

                    // Copied into a local val because a delegated var cannot be smart-cast. In the
                    // branches after the null check, selected is treated as a non-null LocalDate.
                    val selected = selectedDate
                    // Keyed on onDateSelected, so a new callback from the caller rebuilds the
                    // lambda. The state writes go through the delegates, so the lambda always sets
                    // the current state objects.
                    val onDateClick = remember(onDateSelected) {
                        { date: LocalDate ->
                            selectedDate = date
                            // Clearing both slot fields here disables submit until a slot for the
                            // new day is tapped.
                            selectedSlotKey = ""
                            selectedSlotLabel = ""
                            // LocalDate.toString() gives ISO yyyy-MM-dd, the form slotsDate is
                            // expected to come back in.
                            onDateSelected(date.toString())
                        }
                    }

                    // The calendar draws the picked day from selectedDate, so the dialog's state
                    // is the only record of the choice.
                    ApptMonthCalendar(
                        selectedDate = selected,
                        accent = CyanAccent,
                        onDateSelected = onDateClick
                    )

                    // Branch order matters. Each condition is checked only when every earlier one
                    // failed.
                    when {
                        // Before any day is picked, onDateSelected has not been called, so there
                        // is nothing to load yet.
                        selected == null -> {
                            Text(
                                "Pick a day to see real openings from your line.",
                                color = TextMuted,
                                fontSize = 11.sp
                            )
                        }
                        // Stale slots are never shown: while the caller is loading, or still holds
                        // slots for another day, this row wins over the closed and slot branches
                        // below. The comparison uses the same ISO text sent in onDateClick. An empty
                        // slotsDate leaves only the loading flag in play.
                        loading || (slotsDate.isNotEmpty() && slotsDate != selected.toString()) -> {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                CircularProgressIndicator(
                                    strokeWidth = 2.dp,
                                    modifier = Modifier.size(16.dp),
                                    color = CyanAccent
                                )
                                Text("Checking your line's openings…", color = TextSecondary, fontSize = 11.sp)
                            }
                        }
                        // Checked before slots.isEmpty(), so a closed day, which usually has no
                        // slots, shows as closed and not as fully booked.
                        closedDay -> {
                            Text(
                                "Closed that day",
                                color = TextMuted,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // Reached only when the slots are current for the picked day, loading is
                        // false and the day is open, so an empty list here means every time is
                        // taken.
                        slots.isEmpty() -> {
                            Text(
                                "Fully booked — every time that day is taken. Try another day.",
                                color = AmberGold,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        else -> {
                            // The day is formatted with the default locale, e.g. a short weekday,
                            // short month and day number. The same pattern is reused in the stored
                            // label built in onSlotClick.
                            Text(
                                "OPEN TIMES · ${selected.format(DateTimeFormatter.ofPattern("EEE, MMM d"))}",
                                color = TextSecondary,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 0.6.sp
                            )

                            // Slots are laid out three per row. For example, 7 slots give rows of
                            // 3, 3 and 1, and the last row is filled out with spacers further
                            // down.
                            val chunks = slots.chunked(3)
                            chunks.forEach { chunk ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Each pair is destructured as key to label. The key is what
                                    // gets submitted; the label is only shown and used for the
                                    // tag.
                                    chunk.forEach { (key, label) ->
                                        val isSel = selectedSlotKey == key
                                        // Keyed on the selected day as well as the slot, so the
                                        // stored label always carries the day currently on screen
                                        // and not one captured earlier.
                                        val onSlotClick = remember(key, selected, label) {
                                            {
                                                selectedSlotKey = key
                                                selectedSlotLabel =
                                                    "${selected.format(DateTimeFormatter.ofPattern("EEE, MMM d"))} · $label"
                                            }
                                        }
                                        // weight(1f) gives each chip a third of the row. clip
                                        // comes before background and border so both follow the
                                        // rounded shape.
                                        Box(
                                            modifier = Modifier
                                                .weight(1f)
                                                .clip(RoundedCornerShape(8.dp))
                                                .background(if (isSel) CyanGlow.copy(alpha = 0.25f) else ObsidianCard)
                                                .border(
                                                    1.dp,
                                                    if (isSel) CyanAccent else ObsidianCardBorder,
                                                    RoundedCornerShape(8.dp)
                                                )
                                                .clickable(onClick = onSlotClick)
                                                .padding(vertical = 8.dp)
                                                .testTag("slot_chip_${slotChipTag(label)}"),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(
                                                text = label,
                                                color = if (isSel) CyanAccent else TextPrimary,
                                                fontSize = 11.sp,
                                                fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal
                                            )
                                        }
                                    }
                                    // Fills the missing cells in a short last row so its chips
                                    // keep the same width as the full rows. With 1 chip, 2 spacers
                                    // are added; with a full row, repeat(0) adds none.
                                    repeat(3 - chunk.size) { Spacer(Modifier.weight(1f)) }
                                }
                            }
                        }
                    }
                }

                Text(
                    "The slot is held on your line, pushed to your connected Google Calendar, and confirmed to your customer by text from your own number.",
                    color = TextMuted,
                    fontSize = 11.sp,
                    lineHeight = 15.sp
                )

                // isNotBlank rejects whitespace-only input. The phone is checked only for
                // non-blank text, not for its format.
                val canSubmit = selectedSlotKey.isNotBlank() && clientName.isNotBlank() && clientPhone.isNotBlank()
                // Keyed only on onAddAppointment, yet it still sends the latest name, phone and
                // slot. The lambda reads them through their state delegates at click time, not at
                // the moment it was remembered.
                val onSubmit = remember(onAddAppointment) {
                    {
                        // The slot key goes into the third parameter and the display text
                        // (formatted day plus slot label, built in onSlotClick) into the fourth.
                        onAddAppointment(clientName, clientPhone, selectedSlotKey, selectedSlotLabel)
                    }
                }

                // Submit — books the selected slot
                Button(
                    onClick = onSubmit,
                    enabled = canSubmit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .testTag("submit_add_appointment_btn"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CyanAccent,
                        contentColor = Color.Black
                    ),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Icon(imageVector = Icons.Default.TaskAlt, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Book the Open Slot", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Each run of characters outside A–Z, a–z and 0–9 becomes one underscore, and underscores at the
 * ends are trimmed. For example, "9:00 AM" becomes "9_00_AM", and a label of only punctuation
 * becomes an empty string.
 */
internal fun slotChipTag(label: String): String =
    label.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_')

/**
 * Month-grid calendar (Monday first) for the booking dialog: today outlined,
 * the picked day filled with the accent, past days muted and not clickable.
 */
@Composable
internal fun ApptMonthCalendar(
    selectedDate: LocalDate?,
    accent: Color,
    onDateSelected: (LocalDate) -> Unit
) {
    // Starts at the current month and is kept across recompositions. It does not follow
    // selectedDate, so a picked day in another month is only highlighted once that month is shown.
    var visibleMonth by remember { mutableStateOf(YearMonth.now()) }
    // Read on every recomposition and compared by value, so today's outline and the past-day check
    // follow the device clock.
    val today = LocalDate.now()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, ObsidianCardBorder, RoundedCornerShape(12.dp)),
        colors = CardDefaults.cardColors(containerColor = ObsidianCard),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back navigation is enabled only while the shown month is after the current one,
                // so earlier months cannot be reached. Forward navigation has no limit.
                IconButton(
                    onClick = { visibleMonth = visibleMonth.minusMonths(1) },
                    enabled = visibleMonth.isAfter(YearMonth.now()),
                    modifier = Modifier.size(32.dp)
                ) {
                    Icon(
                        Icons.Default.ChevronLeft,
                        contentDescription = "Previous month",
                        tint = if (visibleMonth.isAfter(YearMonth.now())) TextSecondary else TextMuted
                    )
                }
                // The month name is formatted with the default locale, while the weekday header
                // below is fixed text.
                Text(
                    text = visibleMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy")),
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                IconButton(
                    onClick = { visibleMonth = visibleMonth.plusMonths(1) },
                    modifier = Modifier.size(32.dp)
                ) { Icon(Icons.Default.ChevronRight, contentDescription = "Next month", tint = TextSecondary) }
            }
            Row(modifier = Modifier.fillMaxWidth()) {
                // The header starts on Monday to match DayOfWeek.value, where Monday is 1 and
                // Sunday is 7, which is how the leading blank cells are counted.
                listOf("Mo", "Tu", "We", "Th", "Fr", "Sa", "Su").forEach { weekday ->
                    Text(
                        weekday,
                        modifier = Modifier.weight(1f),
                        color = TextMuted,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
            }
            // Counts the blank cells before day 1. A month starting on Monday has 0, one starting
            // on Wednesday has 2, and one starting on Sunday has 6.
            val leading = visibleMonth.atDay(1).dayOfWeek.value - 1
            // Null entries mark the blanks. A 31-day month starting on Sunday gives 6 + 31 = 37
            // cells, so six weeks.
            val cells: List<LocalDate?> = List(leading) { null } +
                (1..visibleMonth.lengthOfMonth()).map { visibleMonth.atDay(it) }
            // Rows of seven. In the 37-cell example the sixth row holds only 2 cells and is padded
            // further down.
            cells.chunked(7).forEach { week ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    week.forEach { day ->
                        if (day == null) {
                            // aspectRatio(1f) keeps blank cells the same square size as day cells,
                            // so the columns stay aligned with the header.
                            Spacer(Modifier.weight(1f).aspectRatio(1f))
                        } else {
                            // Today is not before itself, so today stays clickable. Only strictly
                            // earlier days are blocked.
                            val past = day.isBefore(today)
                            val isSel = day == selectedDate
                            val isToday = day == today
                            // A null handler marks a past day. The clickable modifier is then left
                            // off, so the day shows no ripple and ignores taps.
                            val onDayClick = if (past) null else remember(onDateSelected, day) {
                                { onDateSelected(day) }
                            }
                            // Padding comes before clip, so the circle sits inside the cell with a
                            // 2dp gap and neighbouring highlights do not touch.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .padding(2.dp)
                                    .clip(CircleShape)
                                    .background(if (isSel) accent else Color.Transparent)
                                    .then(
                                        if (isToday && !isSel)
                                            Modifier.border(1.dp, accent, CircleShape)
                                        else Modifier
                                    )
                                    .then(if (onDayClick != null) Modifier.clickable(onClick = onDayClick) else Modifier)
                                    .testTag("month_cal_day_$day"),
                                contentAlignment = Alignment.Center
                            ) {
                                // Text colour priority is selected, then past, then today. A
                                // selected day reads black on the accent fill even if it is today.
                                Text(
                                    text = day.dayOfMonth.toString(),
                                    color = when {
                                        isSel -> Color.Black
                                        past -> TextMuted
                                        isToday -> accent
                                        else -> TextPrimary
                                    },
                                    fontSize = 12.sp,
                                    fontWeight = if (isSel || isToday) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                    // Pads only the short last week. For full weeks 7 - 7 is 0 and nothing is
                    // added.
                    repeat(7 - week.size) { Spacer(Modifier.weight(1f).aspectRatio(1f)) }
                }
            }
        }
    }
}
