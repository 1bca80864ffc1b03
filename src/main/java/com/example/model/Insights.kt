package com.example.model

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
