/*
 * Shows a modal sheet that turns a chosen local time into epoch milliseconds and hands it to
 * onPick. The zone and the current time are captured once, when the dialog first composes. Every
 * preset, day caption and past-hour check is measured against that one moment for as long as the
 * dialog stays open. A preset row reports its fixed time as soon as it is tapped. The custom grid
 * only writes a date and an hour into two state holders; the confirm button reads them and both
 * paths convert through millisOf, while dismissing never calls onPick.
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.model.CallRecord
import com.example.ui.theme.CyanGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextMuted
import com.example.ui.theme.CyanAccent
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Dialog for picking when to call a caller back: three quick-pick presets
 * (in 1 hour, this evening, tomorrow morning) plus a day/hour grid for a
 * custom time. The picked time is passed to [onPick] as epoch millis.
 */
@Composable
fun FollowUpTimeDialog(
    call: CallRecord,
    /**
     * When true, the footer tells the user the entry goes on their Google
     * Calendar; otherwise it mentions the phone's calendar app.
     */
    googleCalendarConnected: Boolean,
    onPick: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered so the zone used for conversion stays the same across recompositions of the
    // dialog.
    val zone = remember { ZoneId.systemDefault() }
    // Captured once, so the labels, the Today/Tomorrow captions and the past-hour checks do not
    // advance while the dialog is open. For example, a dialog opened at 10:30 keeps treating 11 AM
    // as tappable even at 11:05.
    val now = remember { LocalDateTime.now() }
    // Custom-picker state. `null` = no selection.
    val selectedDate = remember { mutableStateOf<LocalDate?>(null) }
    // Holds a 24-hour value from the 8..19 grid. Changing the date does not clear it, so the
    // confirm check below tests it against today again.
    val selectedHour = remember { mutableStateOf<Int?>(null) }

    // "This evening" is 6 PM today, unless it is already 5:45 PM or later,
    // in which case the preset rolls forward to tomorrow evening.
    val thisEvening =
        remember(now) {
            val today6pm = now.toLocalDate().atTime(18, 0)
            // Example: at 17:40 the result is 18:00 today. At 17:45 or 17:50 isBefore is false, so
            // the result is 18:00 tomorrow.
            if (now.isBefore(today6pm.minusMinutes(15))) today6pm else today6pm.plusDays(1)
        }
    // Always 9:00 on the day after now's date, whatever the current hour, so at 00:30 it is still
    // more than a day away.
    val tomorrowMorning = remember(now) { now.toLocalDate().plusDays(1).atTime(9, 0) }

    // With the default dialog properties, outside taps and back presses also reach onDismiss, just
    // like the close icon; none of these paths calls onPick.
    Dialog(onDismissRequest = onDismiss) {
        // Cap the sheet at 85% of screen height; the content scrolls so
        // everything stays reachable on short screens.
        val sheetMaxHeight = (LocalConfiguration.current.screenHeightDp * 0.85f).dp
        // On a screen 800dp tall the cap works out to 680dp. The border and the card share the
        // 20dp radius, so the outline follows the rounded corners.
        Card(
            modifier = Modifier.fillMaxWidth().heightIn(max = sheetMaxHeight).border(
                1.dp,
                ObsidianBorderGlow,
                RoundedCornerShape(20.dp),
            ).testTag("followup_time_dialog"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = ObsidianSurface),
        ) {
            // Padding comes before verticalScroll, so the 18dp inset stays fixed around the
            // viewport while the content scrolls inside it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(18.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        Text("Follow-up reminder", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("Call back ${call.callerName} — pick when", color = TextSecondary, fontSize = 12.sp)
                    }
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.testTag("close_followup_dialog_btn"),
                    ) { Icon(Icons.Default.Close, contentDescription = "Close", tint = TextSecondary) }
                }

                val presetShape = RoundedCornerShape(10.dp)
                // The pattern gives labels such as "Tue 3:45 PM". Day names and AM/PM text come
                // from the default locale, because ofPattern is given no locale.
                val fmt = remember { DateTimeFormatter.ofPattern("EEE h:mm a") }
                // The label and the reported time both come from now.plusHours(1), so the minute
                // shown is the minute delivered. For example, a dialog opened at 14:37 shows and
                // reports 15:37.
                PresetRow(
                    shape = presetShape,
                    onPick = onPick,
                    zone = zone,
                    title = "⏰ In 1 hour",
                    timeLabel = now.plusHours(1).format(fmt),
                    tag = "followup_in_1h",
                    time = now.plusHours(1),
                )
                PresetRow(
                    shape = presetShape,
                    onPick = onPick,
                    zone = zone,
                    title = "🌆 This evening",
                    timeLabel = thisEvening.format(fmt),
                    tag = "followup_evening",
                    time = thisEvening,
                )
                PresetRow(
                    shape = presetShape,
                    onPick = onPick,
                    zone = zone,
                    title = "☀️ Tomorrow morning",
                    timeLabel = tomorrowMorning.format(fmt),
                    tag = "followup_tomorrow",
                    time = tomorrowMorning,
                )

                HorizontalDivider(color = ObsidianCardBorder)

                Text(
                    "OR PICK A DAY & TIME",
                    color = SapphireAura,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp,
                )
                // Gives captions such as "Fri 14". It is used only from the third day onward,
                // because the first two cells read Today and Tomorrow.
                val dayHeaderFmt = remember { DateTimeFormatter.ofPattern("EEE d") }
                // Next 7 days, starting today, in rows of 4.
                for (rowChunk in (0..6).map { d ->
                    now.toLocalDate().plusDays(d.toLong())
                }.chunked(4)) {
                    // The seven dates chunk into one row of 4 and one row of 3. The second row
                    // therefore gets exactly one filler spacer.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (day in rowChunk) {
                            // LocalDate equality compares the calendar day, so the highlight holds
                            // even though the date objects are rebuilt on every pass.
                            val sel = selectedDate.value == day
                            // Tapping a day only stores the date and leaves selectedHour alone. An
                            // hour picked earlier stays highlighted and is then judged against the
                            // new day.
                            Box(
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(
                                            if (sel) CyanAccent.copy(alpha = 0.25f) else ObsidianCard,
                                        ).border(
                                            1.dp,
                                            if (sel) CyanAccent else ObsidianCardBorder,
                                            RoundedCornerShape(6.dp),
                                        ).clickable(onClick = remember(day) { { selectedDate.value = day } })
                                        .padding(vertical = 8.dp)
                                        .testTag("followup_day_$day"),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Compared against now's date, not the live clock, so the captions
                                // stay fixed for the life of the dialog.
                                Text(
                                    if (day == now.toLocalDate()) {
                                        "Today"
                                    } else if (day == now.toLocalDate().plusDays(1)) {
                                        "Tomorrow"
                                    } else {
                                        day.format(dayHeaderFmt)
                                    },
                                    color = if (sel) CyanAccent else TextPrimary,
                                    fontSize = 11.sp,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        }
                        // Filler cells keep the 4-column grid aligned
                        // when the last row has fewer than 4 days.
                        for (_fill in 0 until 4 - rowChunk.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
                // Hours 8 AM to 7 PM in rows of 4. Hours stay 0-23 values
                // so `atTime(h, 0)` works; labels are shown in 12h form.
                for (chunk in (8..19).chunked(4)) {
                    // The twelve hours 8..19 split evenly into three rows of 4, so the filler loop
                    // in this grid adds no spacers.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (hr in chunk) {
                            // When today is selected, hours that are already
                            // past are greyed out and not clickable.
                            val sel = selectedHour.value == hr
                            // Example: with today selected at 10:30, hours 8, 9 and 10 count as
                            // past and 11 is the first tappable hour. With any other date
                            // selected, or none, no hour is past.
                            val isPast =
                                (selectedDate.value == now.toLocalDate()) && hr <= now.hour
                            val textLabel =
                                when {
                                    // Example labels: 8 gives "8 AM", 12 gives "12 PM" and 19
                                    // gives 19 − 12, so "7 PM".
                                    hr < 12 -> "$hr AM"
                                    hr == 12 -> "12 PM"
                                    else -> "${hr - 12} PM"
                                }
                            Box(
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(
                                            when {
                                                sel -> CyanAccent.copy(alpha = 0.25f)
                                                isPast -> ObsidianCard
                                                else -> ObsidianCard
                                            },
                                        ).border(
                                            1.dp,
                                            when {
                                                sel -> CyanAccent
                                                isPast -> ObsidianCardBorder
                                                else -> ObsidianCardBorder
                                            },
                                            RoundedCornerShape(6.dp),
                                        ).then(
                                            if (isPast) {
                                                // A past hour gets the bare Modifier and ignores
                                                // taps. If that hour was already stored, it stays in
                                                // selectedHour.
                                                Modifier
                                            } else {
                                                // remember(hr) keeps one click handler per hour cell
                                                // across recompositions.
                                                Modifier.clickable(onClick = remember(hr) { { selectedHour.value = hr } })
                                            },
                                        ).padding(vertical = 8.dp)
                                        .testTag("followup_hour_$hr"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    textLabel,
                                    color =
                                        when {
                                            // isPast is checked before sel. An hour that is stored
                                            // but past for today therefore shows muted text while
                                            // keeping the selected border.
                                            isPast -> TextMuted
                                            sel -> CyanAccent
                                            else -> TextPrimary
                                        },
                                    fontSize = 11.sp,
                                    fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                )
                            }
                        }
                        // Filler cells keep the 4-column grid aligned
                        // when a row has fewer than 4 hours.
                        for (_fill in 0 until 4 - chunk.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
                // A date and an hour must both be chosen before the custom time can be confirmed,
                // and with today chosen the hour must not be past (it may have been picked for
                // another day first).
                val canConfirm = selectedDate.value != null && selectedHour.value != null &&
                    !(selectedDate.value == now.toLocalDate() && selectedHour.value!! <= now.hour)
                // Enabled only when canConfirm holds. The date, the hour and the past-hour rule
                // must all pass before a tap can fire.
                Button(
                    onClick =
                        remember(onPick, zone) {
                            {
                                // The handler reads the state holders when clicked, not when
                                // remembered, so it sees the latest selection even though it is
                                // keyed only on onPick and zone.
                                val d = selectedDate.value
                                val h = selectedHour.value
                                // Guards the click on its own terms, separately from the enabled
                                // flag.
                                if (d != null && h != null) {
                                    // The result always falls on the hour with zero minutes. For
                                    // example, a selected date with hour 14 becomes that date at
                                    // 14:00 in zone.
                                    onPick(millisOf(zone, d.atTime(h, 0)))
                                }
                            }
                        },
                    modifier = Modifier.fillMaxWidth().height(46.dp).testTag("followup_custom_confirm_btn"),
                    enabled = canConfirm,
                    shape = RoundedCornerShape(10.dp),
                    colors =
                        ButtonDefaults.buttonColors(
                            containerColor = CyanGlow,
                            contentColor = Color.White,
                        ),
                ) {
                    Text("Schedule at this time", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                }

                // Only the footer wording depends on googleCalendarConnected. The value passed to
                // onPick is the same either way.
                Text(
                    if (googleCalendarConnected) {
                        "Goes on your Google Calendar — the line won't book over it."
                    } else {
                        "Opens your phone's calendar app to save the event. Connect Google Calendar in Setup to keep the line from booking over follow-ups."
                    },
                    color = TextMuted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Lays out one tappable preset, with the title on the left and its formatted time on the right. A
 * tap reports time through millisOf right away, with no confirm step.
 */
@Composable
private fun PresetRow(
    shape: RoundedCornerShape,
    onPick: (Long) -> Unit,
    zone: ZoneId,
    title: String,
    timeLabel: String,
    tag: String,
    time: LocalDateTime,
) {
    // The click handler is remembered with onPick, zone and time as keys. A different time passed
    // in yields a new handler instead of one still reporting the old value.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(ObsidianCard)
                .border(1.dp, ObsidianCardBorder, shape)
                .clickable(onClick = remember(onPick, zone, time) { { onPick(millisOf(zone, time)) } })
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .testTag(tag),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title and the time label are separate Texts, so SpaceBetween pushes them to opposite
        // ends of the row.
        Text(title, color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Text(timeLabel, color = TextSecondary, fontSize = 11.sp)
    }
}

/**
 * Resolves the local time in zone and returns milliseconds since the epoch. Under java.time rules,
 * a time inside a daylight-saving gap is moved later by the length of the gap. A time in an
 * overlap takes the earlier offset.
 */
private fun millisOf(
    zone: ZoneId,
    time: LocalDateTime,
): Long = time.atZone(zone).toInstant().toEpochMilli()
