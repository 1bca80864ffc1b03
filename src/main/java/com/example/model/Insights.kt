package com.example.model

import java.time.ZoneId

/** The insights snapshot: headline counts, hourly bars and whether the calls list was capped. */
data class Insights(
    val answered: Int,
    val leads: Int,
    val booked: Int,
    val handled: Int,
    val talkSeconds: Int,
    val bins: List<HourBin>,
    val callsCapped: Boolean,
) {
    /** Leads plus bookings. */
    val captured: Int get() = leads + booked

    /** [captured] ÷ [answered] as a whole percent, 0 when nothing was answered. */
    val capturePct: Int get() = if (answered == 0) 0 else captured * 100 / answered

    /** [handled] ÷ [answered] as a whole percent, 0 when nothing was answered. */
    val handledPct: Int get() = if (answered == 0) 0 else handled * 100 / answered

    /** The busiest bar, or null when no bar has calls. Ties keep the earlier bar. */
    val peak: HourBin? get() = bins.filter { it.calls > 0 }.maxByOrNull { it.calls }
}

/** Sample rows without a timestamp count in every period; all others are checked by timestamp. */
private fun inPeriodIso(period: Period, startedIso: String, zone: ZoneId, sample: Boolean): Boolean =
    if (sample && startedIso.isBlank()) true else period.containsIso(startedIso, zone)

/** Tallies over the non-spam calls in [period]. */
fun insightsFor(
    period: Period,
    zone: ZoneId,
    calls: List<CallRecord>,
    recentLimit: Int = 100,
): Insights {
    val rows = calls.filter { inPeriodIso(period, it.startedIso, zone, it.isSample) && it.category != CallCategory.SPAM }
    val hours = rows.mapNotNull { it.startedHour }
    val bins = listOf(8 to "8a", 10 to "10a", 12 to "12p", 14 to "2p", 16 to "4p", 18 to "6p", 20 to "8p")
    // Each bin spans two hours, so the 14 bin counts hours 14 and 15.
    val rush = bins.map { (lo, label) -> HourBin(label, hours.count { it in lo until lo + 2 }) }
        .toMutableList()
    // Hours 22 through 7 fall in no two-hour bin, so they count here.
    val night = hours.count { it !in 8..21 }
    // Night appears only when some call falls in it.
    if (night > 0) rush.add(HourBin("Night", night))
    return Insights(
        rows.size,
        rows.count { it.category == CallCategory.LEADS },
        rows.count { it.category == CallCategory.BOOKED },
        rows.count { it.isHandled },
        rows.sumOf { it.durationSeconds.coerceAtLeast(0) },
        rush,
        calls.size >= recentLimit && calls.lastOrNull()
            ?.let { inPeriodIso(period, it.startedIso, zone, it.isSample) } == true,
    )
}

/** "13 min" / "2 h 5 min". */
fun talkTimeLabel(seconds: Int): String {
    // Rounds up to whole minutes: 61 s gives 2 min, 0 s gives 0 min.
    val mins = (seconds + 59) / 60
    return if (mins >= 60) "${mins / 60} h ${mins % 60} min" else "$mins min"
}
