/*
 * Builds the period picker UI: a row of preset tabs with a calendar button, and the calendar sheet
 * body that drafts a custom period before handing it back. PeriodControl keeps no state of its
 * own; it reads the given period and reports each choice through onPick or onOpenCalendar.
 * PeriodSheetContent keeps its draft in remembered state: the active tab, the month on view, the
 * range endpoints and a picked whole month. Each tap recomputes a draft Period, which Apply passes
 * to onApply. Picking a whole month clears the range and tapping a day clears the month, so at
 * most one of the two feeds the draft.
 */
package com.example.ui.v2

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.Icon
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.Period
import com.example.model.PeriodKind
import com.example.model.monthChipLabel
import com.example.model.monthGrid
import com.example.model.periodButtonLabel
import com.example.model.recentMonths
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Highlighting comes only from period.kind, so a preset lights up only after the caller passes the
 * picked period back in. Each tap builds a new Period from today and hands it to onPick.
 */
@Composable
fun PeriodControl(
    period: Period,
    today: LocalDate,
    onPick: (Period) -> Unit,
    onOpenCalendar: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The three presets, then the calendar button for custom dates or a whole month.
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(52.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(v2.card2)
                .border(1.dp, v2.line, RoundedCornerShape(16.dp))
                .padding(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each entry pairs a kind and a label with a factory lambda, so the Period is built
            // only when its tab is clicked, using the today value from the latest composition.
            val opts = listOf(
                Triple(PeriodKind.TODAY, "Today") { Period.today(today) },
                Triple(PeriodKind.WEEK, "This week") { Period.thisWeek(today) },
                Triple(PeriodKind.MONTH, "This month") { Period.thisMonth(today) },
            )
            opts.forEach { (kind, label, mk) ->
                val selected = period.kind == kind
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (selected) v2.accent else Color.Transparent)
                        .clickable(role = Role.Tab) { onPick(mk()) }
                        .semantics { this.selected = selected }
                        .testTag("period_${kind.name.lowercase()}"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (selected) v2.accentInk else v2.ink2,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(Modifier.size(10.dp))
        // Calendar button; highlighted while a custom range or a whole month is active.
        val calSelected = period.kind == PeriodKind.RANGE || period.kind == PeriodKind.WHOLE_MONTH
        Box(
            modifier = Modifier
                .size(52.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (calSelected) v2.accent else v2.card)
                .border(1.dp, v2.line, RoundedCornerShape(16.dp))
                .clickable { onOpenCalendar() }
                .semantics { contentDescription = "Pick dates or a month" }
                .testTag("period_calendar_btn"),
            contentAlignment = Alignment.Center,
        ) {
            // The description is null because the enclosing Box already carries one in its
            // semantics.
            Icon(
                Icons.Outlined.CalendarMonth,
                contentDescription = null,
                tint = if (calSelected) v2.accentInk else v2.ink,
            )
        }
    }
}

/**
 * The calendar sheet body: a Dates tab (a day or a range of days, plus recent whole months)
 * and a Months tab (a grid of recent months).
 */
@Composable
fun PeriodSheetContent(
    current: Period,
    today: LocalDate,
    onApply: (Period) -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The sheet opens on the Dates tab, showing the month of the current period's end.
    var monthsTab by remember { mutableStateOf(false) }
    // remember has no keys, so these values are seeded from current only on first composition. A
    // later change to current does not reset them while the sheet stays composed.
    var viewMonth by remember { mutableStateOf(java.time.YearMonth.from(current.end)) }
    // Custom range: start [+ end], seeded from the current period only when it is a range.
    var rangeA by remember { mutableStateOf(current.takeIf { it.kind == PeriodKind.RANGE }?.start) }
    var rangeB by remember { mutableStateOf(current.takeIf { it.kind == PeriodKind.RANGE }?.end) }
    // Picked whole month, seeded from the current period when it is a whole month.
    var wholeMonth by remember {
        mutableStateOf(
            current.takeIf { it.kind == PeriodKind.WHOLE_MONTH }
                ?.let { java.time.YearMonth.from(it.start) },
        )
    }
    // The period Apply would pick: a whole month first, else the range (a single day while
    // only the start is set), else nothing.
    val draft: Period? = when {
        // The !! is needed because Kotlin cannot smart-cast a delegated var property. A picked
        // whole month takes priority over any range.
        wholeMonth != null -> Period.wholeMonth(wholeMonth!!, today)
        // The endpoints are passed in tap order, not sorted, and a lone start becomes a one-day
        // range from that day to itself.
        rangeA != null -> Period.range(rangeA!!, rangeB ?: rangeA!!)
        else -> null
    }

    Column(
        modifier
            .fillMaxWidth()
            .background(v2.card)
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Text("Show calls from", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = v2.ink)
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .height(50.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(v2.card2)
                .border(1.dp, v2.line, RoundedCornerShape(14.dp))
                .padding(4.dp),
        ) {
            // Each pair holds the monthsTab value its tab stands for; s is true for the tab that
            // matches the current value.
            listOf(false to "Dates", true to "Months").forEach { (isMonths, label) ->
                val s = monthsTab == isMonths
                Box(
                    Modifier
                        .weight(1f)
                        .height(42.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(if (s) v2.card else Color.Transparent)
                        .clickable(role = Role.Tab) { monthsTab = isMonths }
                        .testTag(if (isMonths) "sheet_tab_months" else "sheet_tab_dates"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        label,
                        color = if (s) v2.ink else v2.muted,
                        fontSize = 16.sp,
                        fontWeight = if (s) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        if (monthsTab) {
            // Twelve months are split into four rows of three chips, shown in the reverse of the
            // order recentMonths returns.
            val months = recentMonths(today, 12).reversed()
            months.chunked(3).forEach { row ->
                MonthChips(row, wholeMonth) { m ->
                    wholeMonth = m
                    // Clearing the range ensures that no day stays highlighted when the user goes
                    // back to the Dates tab.
                    rangeA = null
                    rangeB = null
                }
                Spacer(Modifier.height(8.dp))
            }
        } else {
            // Calendar grid for the displayed month.
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Going back has no lower limit, so the previous arrow is always enabled.
                RoundArrow(forwardArrow = false, enabled = true) { viewMonth = viewMonth.minusMonths(1) }
                Text(
                    viewMonth.atDay(1).format(MONTH_TITLE),
                    modifier = Modifier
                        .weight(1f)
                        .testTag("sheet_month_title"),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = v2.ink,
                    textAlign = TextAlign.Center,
                )
                // Forward is allowed only while the month on view is before today's month. On
                // today's month the arrow is disabled, so future months cannot be opened.
                val canForward = viewMonth.isBefore(java.time.YearMonth.from(today))
                RoundArrow(forwardArrow = true, enabled = canForward) { viewMonth = viewMonth.plusMonths(1) }
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth()) {
                // The headers run Sunday to Saturday. Cells are placed only by their index within
                // each chunk of seven, so the grid's order must match these columns.
                listOf("S", "M", "T", "W", "T", "F", "S").forEach { d ->
                    Text(
                        d,
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        color = v2.muted,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // The grid holds nullable dates: null entries become empty Spacers. getOrNull also
            // pads a short final chunk, so every week row keeps seven equal columns.
            val grid = monthGrid(viewMonth)
            // Normalise endpoints — the user can tap the second day BEFORE the first.
            val a = rangeA
            // With no end set, b falls back to the start, so a lone start is drawn as a single
            // endpoint.
            val b = rangeB ?: rangeA
            // For example, a start on the 20th and a second tap on the 5th give lo = 5th and hi =
            // 20th. The highlight then runs forward even though the draft keeps tap order.
            val (lo, hi) = if (a != null && b != null && b.isBefore(a)) b to a else a to b
            grid.chunked(7).forEach { week ->
                Row(Modifier.fillMaxWidth()) {
                    (0 until 7).forEach { col ->
                        val date = week.getOrNull(col)
                        if (date == null) {
                            Spacer(Modifier.weight(1f))
                        } else {
                            // Days after today cannot be clicked and are drawn muted.
                            val future = date.isAfter(today)
                            val endpoint = date == lo || date == hi
                            val mid = lo != null && hi != null && date.isAfter(lo) && date.isBefore(hi)
                            // When the endpoints differ, lo gets rounded left corners and hi gets
                            // rounded right corners, and the square middle cells join them into
                            // one band. A single-day selection, where lo equals hi, gets a full
                            // circle.
                            val shape = when {
                                lo != null && hi != null && lo != hi && date == lo ->
                                    RoundedCornerShape(50, 0, 0, 50)
                                lo != null && hi != null && lo != hi && date == hi ->
                                    RoundedCornerShape(0, 50, 50, 0)
                                endpoint -> CircleShape
                                else -> RoundedCornerShape(0)
                            }
                            Box(
                                Modifier
                                    .weight(1f)
                                    .aspectRatio(1.2f)
                                    .padding(horizontal = 0.dp, vertical = 2.dp)
                                    .clip(shape)
                                    .background(
                                        when {
                                            // The endpoint colour is checked first; mid never
                                            // holds for an endpoint, since isAfter and isBefore
                                            // are strict.
                                            endpoint -> v2.accent
                                            mid -> v2.accentSoft
                                            else -> Color.Transparent
                                        },
                                    )
                                    .clickable(enabled = !future) {
                                        // A tap after a lone start sets the end; otherwise it
                                        // starts a new range.
                                        wholeMonth = null
                                        // This reads the state variables, not the normalised
                                        // locals. Taps on the 10th, the 3rd and then the 15th give
                                        // a start of the 10th, then a range of the 3rd to the
                                        // 10th, then a new lone start on the 15th.
                                        if (rangeA != null && rangeB == null) rangeB = date
                                        else { rangeA = date; rangeB = null }
                                    }
                                    .testTag("sheet_day_$date"),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    "${date.dayOfMonth}",
                                    fontSize = 17.sp,
                                    fontWeight = if (endpoint || mid || date == today) FontWeight.Bold else FontWeight.Normal,
                                    color = when {
                                        endpoint -> v2.accentInk
                                        mid -> v2.accentSoftInk
                                        future -> v2.muted
                                        else -> v2.ink
                                    },
                                    textDecoration = if (date == today && !endpoint) TextDecoration.Underline else null,
                                )
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "OR A WHOLE MONTH",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp,
                color = v2.muted,
            )
            Spacer(Modifier.height(8.dp))
            // Recent months as quick whole-month picks.
            val recent = recentMonths(today, 3)
            // The chips use the same handler as the Months tab, so a pick here also drops any
            // range and makes the month the draft.
            MonthChips(recent, wholeMonth) { m ->
                wholeMonth = m
                rangeA = null
                rangeB = null
            }
        }
        // Footer: Clear, and Apply labelled with the picked period; Apply stays disabled
        // until something is picked.
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Box(
                Modifier
                    .weight(1f)
                    .height(52.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(v2.card2)
                    .border(1.dp, v2.line, RoundedCornerShape(14.dp))
                    .clickable { onClear() }
                    .testTag("sheet_clear"),
                contentAlignment = Alignment.Center,
            ) { Text("Clear", color = v2.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold) }
            Box(
                Modifier
                    .weight(1f)
                    .height(52.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (draft != null) v2.accent else v2.line)
                    .clickable(enabled = draft != null) { draft?.let(onApply) }
                    .testTag("sheet_apply"),
                contentAlignment = Alignment.Center,
            ) {
                val tone = if (draft != null) v2.accentInk else v2.muted
                Text(
                    draft?.let(::periodButtonLabel) ?: "Pick a day",
                    color = tone,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Lays out month chips in one row with equal weights and marks the chip equal to selected. A chip
 * reports its month through onPick and leaves all state changes to the caller.
 */
@Composable
private fun MonthChips(months: List<java.time.YearMonth>, selected: java.time.YearMonth?, onPick: (java.time.YearMonth) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        months.forEach { m ->
            val s = m == selected
            Box(
                Modifier
                    .weight(1f)
                    .height(48.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (s) v2.accent else v2.card2)
                    .border(1.dp, if (s) v2.accent else v2.line, RoundedCornerShape(12.dp))
                    .clickable { onPick(m) }
                    .testTag("sheet_month_$m"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    monthChipLabel(m),
                    color = if (s) v2.accentInk else v2.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // Short rows are padded with weighted Spacers, so each chip keeps one third of the width;
        // one month adds two Spacers. With more than three months the count is negative, and
        // repeat runs zero times.
        repeat(3 - months.size) { Spacer(Modifier.weight(1f)) }
    }
}

/** Round previous/next month button, dimmed when disabled. */
@Composable
private fun RoundArrow(forwardArrow: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // When enabled is false, the click is turned off and the icon takes the line colour. The
    // content description still names the direction.
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .border(1.dp, v2.line, CircleShape)
            .clickable(enabled = enabled) { onClick() }
            .semantics { contentDescription = if (forwardArrow) "Next month" else "Previous month" },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (forwardArrow) Icons.AutoMirrored.Filled.KeyboardArrowRight else Icons.AutoMirrored.Filled.KeyboardArrowLeft,
            null,
            tint = if (enabled) v2.ink else v2.line,
        )
    }
}

/**
 * A fixed US locale keeps the month title in English whatever the device locale is. The pattern
 * gives the full month name followed by a four-digit year.
 */
private val MONTH_TITLE: DateTimeFormatter = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)
