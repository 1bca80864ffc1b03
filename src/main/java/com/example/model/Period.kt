package com.example.model

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * A span of days the dashboard is looked through, together with what was
 * asked for to get it.
 */
data class Period(
    val kind: PeriodKind,
    /** The window, inclusive. */
    val start: LocalDate,
    val end: LocalDate,
) {
    /**
     * Both ends are inclusive, so a one-day period has start equal to end.
     */
    init {
        require(!end.isBefore(start)) { "a period ends before it starts" }
    }

    fun containsDay(day: LocalDate): Boolean = !day.isBefore(start) && !day.isAfter(end)

    /**
     * @param zone the zone that decides which day an instant falls on.
     */
    fun containsIso(iso: String, zone: ZoneId): Boolean {
        val day = dayOf(iso, zone) ?: return false
        return containsDay(day)
    }

    /** The form written down; read back by [decode]. */
    fun encode(): String = "${kind.name}|$start|$end"

    companion object {
        // Weeks start on Sunday.
        val WEEK_START: DayOfWeek = DayOfWeek.SUNDAY

        fun today(today: LocalDate) = Period(PeriodKind.TODAY, today, today)

        fun thisWeek(today: LocalDate): Period {
            // A Sunday starts its own week. A Wednesday starts from the Sunday three days before.
            val start = today.with(TemporalAdjusters.previousOrSame(WEEK_START))
            return Period(PeriodKind.WEEK, start, today)
        }

        fun thisMonth(today: LocalDate): Period =
            Period(PeriodKind.MONTH, today.withDayOfMonth(1), today)

        /**
         * Ends given either way round are put in order.
         */
        fun range(a: LocalDate, b: LocalDate): Period =
            if (b.isBefore(a)) Period(PeriodKind.RANGE, b, a) else Period(PeriodKind.RANGE, a, b)

        /**
         * One named month: from its first day up to today while today falls
         * inside it, otherwise up to its last day.
         */
        fun wholeMonth(month: YearMonth, today: LocalDate): Period {
            val end = month.atEndOfMonth()
            // The period stops at today only when today is on or after the first day and before
            // the last. Otherwise it runs to the month's end.
            val clipped = if (today.isBefore(month.atDay(1)) || !today.isBefore(end)) end else today
            return Period(PeriodKind.WHOLE_MONTH, month.atDay(1), clipped)
        }

        /** Anything that can't be read back decodes to this month. */
        fun decode(s: String?, today: LocalDate): Period {
            val parts = (s ?: "").split("|")
            // A missing or unknown kind falls back to this month. parts[0] always exists, since
            // split returns at least one element.
            val kind = runCatching { PeriodKind.valueOf(parts[0]) }.getOrNull()
                ?: return thisMonth(today)
            return when (kind) {
                // Relative kinds are rebuilt from today, so the dates written with them are
                // ignored.
                PeriodKind.TODAY -> today(today)
                PeriodKind.WEEK -> thisWeek(today)
                PeriodKind.MONTH -> thisMonth(today)
                // A missing part, an unreadable date, or an end before the start throws here and
                // gives this month.
                PeriodKind.RANGE, PeriodKind.WHOLE_MONTH -> runCatching {
                    val start = LocalDate.parse(parts[1])
                    val end = LocalDate.parse(parts[2])
                    // A whole month keeps its stored end and is not clipped to today again.
                    if (kind == PeriodKind.RANGE) range(start, end) else Period(kind, start, end)
                }.getOrElse { thisMonth(today) }
            }
        }

        /**
         * The day in [zone] that an ISO date or timestamp falls on, or null if
         * it is blank or doesn't parse. A bare date is taken as it is.
         */
        fun dayOf(iso: String, zone: ZoneId): LocalDate? {
            val s = iso.trim()
            if (s.isEmpty()) return null
            // Ten characters is read as a plain yyyy-MM-dd date, with no zone applied.
            if (s.length == 10) return runCatching { LocalDate.parse(s) }.getOrNull()
            return runCatching {
                Instant.parse(normaliseIso(s)).atZone(zone).toLocalDate()
            }.getOrNull()
        }

        /**
         * Brings the odd timestamp shapes (a space for the T, a "+00:00" or
         * hour-only offset, no offset at all) to the form Instant.parse reads.
         * If it still doesn't parse, the adjusted string is returned as is.
         */
        private fun normaliseIso(s: String): String {
            var r = s.replace(' ', 'T')
            if (r.endsWith("+00:00")) r = r.dropLast(6) + "Z"
            if (Regex("[+-]\\d\\d$").containsMatchIn(r)) r += ":00"
            // With no offset at all, UTC is assumed.
            if (!r.endsWith("Z") && !Regex("[+-]\\d\\d:\\d\\d$").containsMatchIn(r)) r += "Z"
            // Going through OffsetDateTime turns a non-zero offset into the UTC form that
            // Instant.parse reads.
            return runCatching { OffsetDateTime.parse(r).toInstant().toString() }.getOrDefault(r)
        }
    }
}

private val MONTH_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d", Locale.US)
private val MONTH_DAY_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
private val MONTH_YEAR: DateTimeFormatter = DateTimeFormatter.ofPattern("MMM yyyy", Locale.US)

fun periodLabel(p: Period): String {
    val s = p.start
    val e = p.end
    if (s == e) return MONTH_DAY_YEAR.format(e)
    if (s.year != e.year) return MONTH_DAY_YEAR.format(s) + " – " + MONTH_DAY_YEAR.format(e)
    // Same month and year, so the month name is printed once, as in "Mar 3 – 9" followed by the
    // year.
    if (s.month == e.month) return MONTH_DAY.format(s) + " – " + e.dayOfMonth + ", " + e.year
    return MONTH_DAY.format(s) + " – " + MONTH_DAY.format(e) + ", " + e.year
}

fun periodButtonLabel(p: Period): String {
    val s = p.start
    val e = p.end
    if (s == e) return "Show " + MONTH_DAY.format(s)
    if (s.month == e.month && s.year == e.year) return "Show " + MONTH_DAY.format(s) + " – " + e.dayOfMonth
    return "Show " + MONTH_DAY.format(s) + " – " + MONTH_DAY.format(e)
}

fun monthChipLabel(m: YearMonth): String = MONTH_YEAR.format(m.atDay(1))

fun recentMonths(today: LocalDate, count: Int = 3): List<YearMonth> {
    val current = YearMonth.from(today)
    // Oldest month first, ending at the current one: count 3 in May gives March, April, May; count
    // 0 gives an empty list.
    return (count - 1 downTo 0).map { current.minusMonths(it.toLong()) }
}

fun periodPhrase(p: Period): String =
    when (p.kind) {
        PeriodKind.TODAY -> "today"
        PeriodKind.WEEK -> "this week"
        PeriodKind.MONTH -> "this month"
        PeriodKind.RANGE, PeriodKind.WHOLE_MONTH -> "in this period"
    }

fun monthGrid(month: YearMonth): List<LocalDate?> {
    // dayOfWeek.value runs Monday=1 to Sunday=7, so % 7 puts Sunday in column 0; a month starting
    // on a Wednesday gets 3 leading blanks.
    val leadingBlanks = month.atDay(1).dayOfWeek.value % 7
    return List(leadingBlanks) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
}
