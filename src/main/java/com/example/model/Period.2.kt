package com.example.model

import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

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
