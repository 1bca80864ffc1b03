/*
 * Declares the backend calls the app makes for ticket links, client detail fields, reads, Ask Muse
 * changes and SMS; each default body forwards its arguments unchanged to the matching call on
 * SupabaseApi. An implementation that overrides nothing, like SupabaseLiveBackend, gets every live
 * call, while another can override single members and keep the rest.
 */
package com.example.data

import java.time.ZoneId
import org.json.JSONObject
import kotlin.Pair

/**
 * The backend contract. Every member defaults to the matching call on [SupabaseApi].
 */
interface LiveBackend {

    // ── The caller's ticket link ────────────────────────────────────────────

    fun openAppointmentTicket(confirmationCode: String) =
        SupabaseApi.openAppointmentTicket(confirmationCode)
    fun rescheduleByTicket(ticket: String, startsAtIso: String) =
        SupabaseApi.rescheduleByTicket(ticket, startsAtIso)
    fun cancelByTicket(ticket: String) =
        SupabaseApi.cancelByTicket(ticket)

    // ── Business detail fields ──────────────────────────────────────────────

    fun updateClient(accessToken: String, patch: JSONObject, rowId: String?) = SupabaseApi.updateClient(accessToken, patch, rowId)
    /**
     * Unlike updateClient, the row id here cannot be null; both pass the JSON patch through
     * untouched.
     */
    fun patchClient(accessToken: String, patch: JSONObject, rowId: String) = SupabaseApi.patchClient(accessToken, patch, rowId)
    /**
     * Forwards to fetchClientColumns, where keys names the columns to read for that row.
     */
    fun readClientColumns(accessToken: String, rowId: String, keys: List<String>) =
        SupabaseApi.fetchClientColumns(accessToken, rowId, keys)

    // ── Reads ───────────────────────────────────────────────────────────────

    fun fetchCalls(accessToken: String) =
        SupabaseApi.fetchCalls(accessToken)

    fun fetchClient(accessToken: String) = SupabaseApi.fetchClient(accessToken)

    fun fetchAppointments(
        accessToken: String,
        clientRowId: String,
        zone: ZoneId,
    ) = SupabaseApi.fetchAppointments(accessToken, clientRowId, zone)

    fun fetchLeads(accessToken: String, clientRowId: String) =
        SupabaseApi.fetchLeads(accessToken, clientRowId)

    fun fetchMessages(accessToken: String, clientRowId: String) =
        SupabaseApi.fetchMessages(accessToken, clientRowId)

    /**
     * Each change is a key with a possibly null value, sent together with the said text in one
     * call.
     */
    fun askMuseApply(accessToken: String, said: String, changes: List<Pair<String, Any?>>) =
        SupabaseApi.askMuseApply(accessToken, said, changes)

    fun sendLineSms(accessToken: String, to: String, text: String) =
        SupabaseApi.sendLineSms(accessToken, to, text)
}
