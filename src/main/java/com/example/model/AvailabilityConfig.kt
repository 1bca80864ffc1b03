/*
 * Holds booking availability settings as one immutable value. Its defaults give a Monday-to-Friday
 * week from 09:00 AM to 05:30 PM, 30-minute slots, 15-minute buffers and switches for
 * notifications and calendar sync.
 */
package com.example.model

/**
 * Times are plain 12-hour text, and dayHours starts empty.
 */
data class AvailabilityConfig(
    val workingDays: Set<String> = setOf("Mon", "Tue", "Wed", "Thu", "Fri"),
    val startTime: String = "09:00 AM",
    val endTime: String = "05:30 PM",
    // Per-day working hours keyed by day label (Mon, Tue, ...) to (start, end).
    val dayHours: Map<String, Pair<String, String>> = emptyMap(),
    val slotDurationMinutes: Int = 30,
    val bufferMinutes: Int = 15,
    val timeZone: String = "Eastern Time (ET - US & Canada)",
    val sendSmsConfirmationToClient: Boolean = true,
    val sendCalendarInviteEmail: Boolean = true,
    val googleCalendarSync: Boolean = true,
    val outlookCalendarSync: Boolean = true,
    val appleCalendarSync: Boolean = false,
)
