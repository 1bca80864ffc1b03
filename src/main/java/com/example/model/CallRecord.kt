/*
 * Holds one call as an immutable value with caller details, timing, category, handled state and
 * transcript, plus optional booking, lead and recording fields.
 */
package com.example.model

/**
 * Only the first ten parameters are required; the rest default to null, empty strings or false.
 */
data class CallRecord(
    val id: String,
    val callerName: String,
    val initials: String,
    val phoneNumber: String,
    val timestamp: String,
    val summary: String,
    val category: CallCategory,
    val durationSeconds: Int,
    val isHandled: Boolean,
    val transcript: List<TranscriptMessage>,
    val bookedTime: String? = null,
    val leadEmail: String? = null,
    val serviceInterest: String? = null,
    val startedHour: Int? = null,
    val startedIso: String = "",
    val recordingPath: String? = null,
    val outcome: String = "",
    val callerNumber: String = "",
    val callerNumberSource: String = "",
    val bookedForIso: String = "",
    val isSample: Boolean = false,
    val urgent: Boolean = false
)
