/*
 * Books a Google Calendar event to call a lead back, titled by caller name, described by phone and
 * summary.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi
import com.example.model.CallRecord
import java.time.Instant

suspend fun AppViewModel.confirmLeadFollowUpRequest(call: CallRecord, startMillis: Long): Result<Unit> {
    val summary = "Call back ${call.callerName}"
    val description = "${call.phoneNumber} — ${call.summary}"
    // Instant.toString gives an ISO-8601 UTC string ending in Z, as the event start expects.
    val startIso = Instant.ofEpochMilli(startMillis).toString()
    return SupabaseApi.createGcalEvent(
        accessToken,
        summary,
        description,
        startIso,
        30
    )
}
