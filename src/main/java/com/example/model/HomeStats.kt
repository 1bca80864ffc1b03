package com.example.model

import java.time.ZoneId

// Pure helpers for the home dashboard. Kept free of Android and the network so the same
// inputs render the same tiles.

/** Group raw message rows into threads, one per contact. Pure. */
fun threadsOf(rows: List<TextMessage>): List<TextThread> =
    rows.filter { it.peer.isNotBlank() }
        .groupBy { it.peer.trim() }
        .map { (peer, msgs) -> TextThread(peer, msgs.sortedBy { it.createdAt }) }
        // Most recent activity first.
        .sortedByDescending { t -> t.last?.createdAt ?: "" }

/** A row in the period; an undated sample row counts in any period. */
private fun Period.inPeriod(iso: String, zone: ZoneId, isSample: Boolean): Boolean =
    if (isSample && iso.isBlank()) true else containsIso(iso, zone)

/**
 * Counts for the tile row.
 *
 * @param calls      recent calls, oldest first; a list of at least [limit] rows may be clipped
 * @param leads      submitted leads
 * @param threads    text threads
 */
fun homeTiles(
    period: Period,
    zone: ZoneId,
    calls: List<CallRecord>,
    leads: List<Lead>,
    threads: List<TextThread>,
    limit: Int = 100,
): HomeTiles {
    // Undated sample calls are kept in every period. All other calls need a start time inside it.
    val inPeriod = calls.filter { period.inPeriod(it.startedIso, zone, it.isSample) }

    // "Answered" = every call in the period that is not spam.
    val answered = inPeriod.count { it.category != CallCategory.SPAM }

    // Leads come from two sources: lead-category calls in the period plus lead submissions dated
    // in it.
    val newLeads = inPeriod.count { it.category == CallCategory.LEADS } +
        leads.count { period.containsIso(it.submittedAt, zone) }
    val booked = inPeriod.count { it.category == CallCategory.BOOKED }

    val textsWaiting = threads.count { t -> t.waiting && period.containsIso(t.last?.createdAt ?: "", zone) }

    // Calls are oldest first, so the last row is the newest one loaded.
    val newest = calls.lastOrNull()
    // The list came back at the limit and its newest row is in the period, so the period's
    // calls may not all have been loaded.
    val callsCapped = calls.size >= limit &&
        newest?.let { period.inPeriod(it.startedIso, zone, it.isSample) } == true

    return HomeTiles(answered, newLeads, booked, textsWaiting, callsCapped)
}

/** What is waiting on the business in the period: urgent calls, then waiting texts, then other calls. */
fun needsYou(
    period: Period,
    zone: ZoneId,
    calls: List<CallRecord>,
    threads: List<TextThread>,
): List<NeedsYouItem> {
    // Handled, spam and booked calls are not waiting on anyone.
    val items = calls.filter {
        !it.isHandled && it.category != CallCategory.SPAM &&
            it.category != CallCategory.BOOKED &&
            period.inPeriod(it.startedIso, zone, it.isSample)
    }
    // Each waiting call lands in exactly one of the urgent or other lists and keeps its input
    // order.
    val urgentCalls = items.filter { it.urgent }.map { NeedsYouItem.Call(it) }
    val waitingTexts = threads
        .filter { t -> t.waiting && period.containsIso(t.last?.createdAt ?: "", zone) }
        .map { NeedsYouItem.Text(it) }
    val otherCalls = items.filter { !it.urgent }.map { NeedsYouItem.Call(it) }

    // Texts keep the order of the threads passed in, which is most recent first when they are
    // built by threadsOf.
    return urgentCalls + waitingTexts + otherCalls
}
