package com.example.ui.v2

import com.example.model.parseInstant
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val DAY = DateTimeFormatter.ofPattern("MMM d", Locale.US)
private val DAY_YEAR = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
private val CLOCK = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

/** A North American number as "(555) 010-0199"; anything else comes back as given. */
fun prettyNumber(raw: String): String {
    val d = raw.filter { it.isDigit() }.let { if (it.length == 11 && it.startsWith("1")) it.drop(1) else it }
    return if (d.length == 10) "(${d.take(3)}) ${d.substring(3, 6)}-${d.takeLast(4)}" else raw
}

/** A date as "Mar 4" (or "Mar 4, 2025" with [withYear]) in [zone]; "" when it does not parse. */
fun shortDate(iso: String, zone: ZoneId, withYear: Boolean = false): String =
    parseInstant(iso)?.atZone(zone)?.let { (if (withYear) DAY_YEAR else DAY).format(it) } ?: ""

/** A message time: the clock time today, the day this year, else the day and year; "" when it does not parse. */
fun textTime(iso: String, zone: ZoneId): String {
    val at = parseInstant(iso)?.atZone(zone) ?: return ""
    val now = Instant.now().atZone(zone)
    return when {
        at.toLocalDate() == now.toLocalDate() -> CLOCK.format(at)
        at.year == now.year -> DAY.format(at)
        else -> DAY_YEAR.format(at)
    }
}

/** The receptionist's first name, as callers hear it. */
fun receptionistFirstName(name: String): String = name.trim().substringBefore(' ').ifBlank { "Your receptionist" }
