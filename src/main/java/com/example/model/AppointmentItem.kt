/*
 * Holds one appointment as an immutable value; unless given, it is confirmed, a 30-minute phone
 * call booked by the AI receptionist, and marked synced.
 */
package com.example.model

/**
 * equals and copy() cover every constructor field; startsAtIso is never computed from dateIso and
 * timeIso, so callers keep these consistent.
 */
data class AppointmentItem(
    val id: String,
    val clientName: String,
    val clientPhone: String,
    val clientEmail: String,
    val dateTimeString: String,
    val dateIso: String,      // e.g. "2026-06-01"
    val timeIso: String,      // e.g. "14:30"
    /** Full ISO-8601 start timestamp. */
    val startsAtIso: String = "",
    val durationMinutes: Int = 30,
    val serviceRequested: String,
    val status: AppointmentStatus = AppointmentStatus.CONFIRMED,
    val meetingType: MeetingType = MeetingType.PHONE_CALL,
    val meetingLink: String? = null,
    val bookedBy: String = "AI receptionist",
    val sourceCallId: String? = null,
    val confirmationCode: String = "",
    val notes: String = "Client requested phone consultation regarding AI receptionist setup and lead pipeline integration.",
    val isSynced: Boolean = true,
    val syncCalendarName: String = "Google Calendar"
)
