package com.example.model

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/*
 * Pure helpers for the booking list. Kept here (not in the composable) so the
 * sorting/labelling logic is unit-testable without a Compose runtime.
 *
 * Upcoming bookings go on top, soonest first; finished history goes below it,
 * newest first; cancelled rows form their own section.
 */

/**
 * Shown where Reschedule/Cancel would otherwise be rendered on a row that has
 * no confirmation code.
 */
const val BOOKING_NO_CODE = "This booking has no confirmation code, so it cannot be moved or cancelled from here " +
    "\u2014 the server has nothing to authorise the change with. Ring the customer instead."

/** "Mon, Jul 6, 2:30 PM" */
private val bookingFmt: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a", Locale.US)

/**
 * Parses a timestamp in one of three shapes: offset-aware date-time, an
 * instant, or a naive local date-time (read as UTC, seconds and beyond cut
 * after 19 characters). Blank, "null" or anything that fails all three
 * gives null.
 */
fun parseInstant(iso: String): Instant? {
    // Only a literal "null" string is treated as missing; "NULL" or "None" fall through and fail
    // all three parsers instead.
    val s = iso.trim()
    if (s.isEmpty() || s == "null") return null
    return runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(s) }.getOrNull()
        ?: runCatching { LocalDateTime.parse(s.take(19)).toInstant(ZoneOffset.UTC) }.getOrNull()
}

/**
 * The instant a booking actually happens at, or null when it was never
 * recorded. Prefers [AppointmentItem.startsAtIso]; when that does not parse,
 * falls back to the raw date+time fields in [zone].
 */
fun bookingStart(a: AppointmentItem, zone: ZoneId): Instant? =
    parseInstant(a.startsAtIso)
        ?: runCatching {
            // If either the date or the time field fails to parse, the whole fallback gives null.
            LocalDate.parse(a.dateIso).atTime(LocalTime.parse(a.timeIso)).atZone(zone).toInstant()
        }.getOrNull()

/**
 * Sort active bookings into what is coming up and what already happened, and
 * keep CANCELLED as their own track.
 *
 *  - upcoming = soonest first; past & undated = newest first, undated
 *    rows last (they have no place on the timeline).
 *  - history is capped at 12 rows and cancelled at 6.
 */
fun bookingSections(
    appts: List<AppointmentItem>,
    now: Instant,
    zone: ZoneId,
): BookingSections {
    val cancelled = appts.filter { it.status == AppointmentStatus.CANCELLED }
    val active = appts.filter { it.status != AppointmentStatus.CANCELLED }
    // Strictly after now: a booking starting exactly at now goes to history, matching bookingKind.
    val upcoming = active
        .filter { bookingStart(it, zone)?.isAfter(now) == true }
        .sortedWith(compareBy { bookingStart(it, zone) })
    val history = active
        .filterNot { bookingStart(it, zone)?.isAfter(now) == true }
        .sortedWith(
            compareByDescending<AppointmentItem> { bookingStart(it, zone) ?: Instant.EPOCH }
        )
        .take(12)
    // Cancelled rows keep input order; the first six are kept, not the newest.
    val cancelledRows = cancelled.take(6)
    return BookingSections(upcoming, history, cancelledRows)
}

/**
 * The one bucket rule: cancelled -> CANCELLED; otherwise UPCOMING while the
 * booking is still in the future, PAST once it has happened or when its time
 * was never recorded.
 */
fun bookingKind(a: AppointmentItem, now: Instant, zone: ZoneId): BookingKind = when {
    // Checked first so a cancelled future booking never counts as upcoming.
    a.status == AppointmentStatus.CANCELLED -> BookingKind.CANCELLED
    bookingStart(a, zone)?.isAfter(now) == true -> BookingKind.UPCOMING
    else -> BookingKind.PAST
}

/**
 * A bookable slot read as "Mon, Jul 6, 2:30 PM", or the raw string verbatim
 * when it cannot be parsed.
 */
fun slotWhenLabel(iso: String, zone: ZoneId): String {
    val instant = parseInstant(iso)
    if (instant != null) {
        // Shown in the given zone, not the offset written in the string.
        bookingFmt.withZone(zone).format(instant)?.let { return it }
    }
    return iso
}

/** Human "when" for a row: "Mon, Jul 6, 2:30 PM · 30 min". */
fun bookingWhenLabel(a: AppointmentItem, zone: ZoneId): String {
    val formatted = bookingStart(a, zone)?.let { bookingFmt.withZone(zone).format(it) }
    val whenText = formatted ?: a.dateTimeString
    // A zero or negative duration drops the " · N min" suffix.
    val length = if (a.durationMinutes > 0) " · ${a.durationMinutes} min" else ""
    return "$whenText$length"
}
