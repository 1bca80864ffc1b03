/*
 * Blocking client for a Supabase backend. request builds each call with the anon key as apikey and
 * the user's token, or the anon key, as bearer. exchange runs the call and turns a transport
 * failure into status 0, and send maps a non-2xx reply to a failed Result carrying the server's
 * error text. obj and rows parse a reply as a JSON object or array, and the public methods map
 * fields to model types through the null-tolerant text reader. The only shared state is the OkHttp
 * client and the date formatter; callers keep the session tokens and pass them in.
 */
package com.example.data

import com.example.BuildConfig
import com.example.model.AppointmentItem
import com.example.model.AppointmentStatus
import com.example.model.CallCategory
import com.example.model.CallRecord
import com.example.model.ChatUsage
import com.example.model.Lead
import com.example.model.MeetingType
import com.example.model.TextMessage
import com.example.model.TranscriptMessage
import com.example.model.parseInstant
import java.net.URLEncoder
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's Supabase client: auth under /auth/v1, tables under /rest/v1, edge functions under
 * /functions/v1. Every call blocks, so callers run it off the main thread.
 */
object SupabaseApi {
    data class Session(val accessToken: String, val refreshToken: String, val email: String, val userId: String = "")
    /**
     * Each slot pair is (start, label), as read by slots().
     */
    data class BookingTicket(val ticket: String, val slots: List<Pair<String, String>> = emptyList())
    data class BookedAppointment(val id: String, val confirmationCode: String, val startsAtIso: String)
    data class OpenSlots(val date: String, val closed: Boolean, val slots: List<Pair<String, String>>)
    /**
     * maxSeconds matches the 120 that fetchSimulatedCall falls back to when max_seconds is absent.
     */
    data class SimulatedCall(val url: String, val token: String, val room: String = "", val agentName: String = "", val maxSeconds: Int = 120)

    /**
     * A single client serves every call, so they share its connection pool; connect timeout 15 s,
     * read timeout 60 s.
     */
    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    /**
     * List times such as "Mar 5, 2:30 PM", fixed to US English so month names and AM/PM do not
     * follow the device locale.
     */
    private val shown = DateTimeFormatter.ofPattern("MMM d, h:mm a", Locale.US)

    /**
     * path is appended to the base URL as given, so query values must already be encoded with enc.
     * The body goes out as its toString, which for a JSONObject is its JSON text. GET and DELETE
     * callers pass no body, which yields a request without one.
     */
    private fun request(method: String, path: String, token: String?, body: Any? = null, prefer: String? = null): Request =
        Request.Builder().url(BuildConfig.SUPABASE_URL + path)
            .header("apikey", BuildConfig.SUPABASE_ANON_KEY)
            .header("Authorization", "Bearer ${token ?: BuildConfig.SUPABASE_ANON_KEY}")
            .apply { if (prefer != null) header("Prefer", prefer) }
            .method(method, body?.toString()?.toRequestBody("application/json".toMediaType()))
            .build()

    /** One request; the reply's code and body, or (0, message) when the server could not be reached. */
    private fun exchange(method: String, path: String, token: String?, body: Any? = null, prefer: String? = null): Pair<Int, String> =
        runCatching { http.newCall(request(method, path, token, body, prefer)).execute().use { it.code to (it.body?.string() ?: "") } }
            .getOrElse { 0 to (it.message ?: "Could not reach the server") }

    /** The reply body on 2xx; otherwise a failure carrying the server's own error text. */
    private fun send(method: String, path: String, token: String?, body: Any? = null, prefer: String? = null): Result<String> {
        val (code, text) = exchange(method, path, token, body, prefer)
        // Any 2xx counts, including an empty body; obj reads blank text as {} for that case.
        if (code in 200..299) return Result.success(text)
        // A body that is not JSON, such as an HTML gateway page, gives null here, so said stays
        // null.
        val o = runCatching { JSONObject(text) }.getOrNull()
        // Keys are tried in this order and the first non-blank one wins; e.g.
        // {"error":"invalid_grant","error_description":"Invalid login credentials"} yields the
        // description.
        val said = listOf("error_description", "msg", "message", "error").map { o?.optString(it, "").orEmpty() }.firstOrNull { it.isNotBlank() }
        // Status 0 means no reply, surfaced as an IOException so callers can tell an unreachable
        // server from a refusal; otherwise the server's text, or for example "HTTP 403".
        return Result.failure(if (code == 0) java.io.IOException(text) else Exception(said ?: "HTTP $code"))
    }

    /**
     * mapCatching turns a 2xx body that is not a JSON object into a failure instead of a throw.
     */
    private fun obj(method: String, path: String, token: String?, body: Any? = null) =
        send(method, path, token, body).mapCatching { JSONObject(it.ifBlank { "{}" }) }

    /**
     * Expects a JSON array, which is what table selects under /rest/v1 return.
     */
    private fun rows(path: String, token: String) = send("GET", path, token).mapCatching { JSONArray(it) }

    /**
     * Throws if an element is not an object; every caller runs it inside mapCatching, which turns
     * that throw into a failure.
     */
    private fun <T> JSONArray.map(f: (JSONObject) -> T): List<T> = (0 until length()).map { f(getJSONObject(it)) }

    /**
     * Form-style encoding: a space becomes +, and a comma becomes %2C.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** A nullable text column: JSON null and blanks read as "". */
    private fun JSONObject.text(k: String): String = if (isNull(k)) "" else optString(k, "")

    /**
     * A missing slots array gives an empty list, not a failure.
     */
    private fun slots(o: JSONObject): List<Pair<String, String>> =
        (o.optJSONArray("slots") ?: JSONArray()).map { it.text("start") to it.text("label") }

    /**
     * Only access_token is required, since getString throws and mapCatching turns that into a
     * failure; a missing user object leaves email and id as "".
     */
    private fun session(o: JSONObject): Session {
        val user = o.optJSONObject("user") ?: JSONObject()
        return Session(o.getString("access_token"), o.text("refresh_token"), user.text("email"), user.text("id"))
    }

    /**
     * No user token exists yet, so the anon key authorises the password grant.
     */
    fun signIn(email: String, password: String): Result<Session> =
        obj("POST", "/auth/v1/token?grant_type=password", null, JSONObject().put("email", email).put("password", password)).mapCatching(::session)

    fun refresh(refreshToken: String): Result<Session> =
        obj("POST", "/auth/v1/token?grant_type=refresh_token", null, JSONObject().put("refresh_token", refreshToken)).mapCatching(::session)

    /**
     * Success carries no data, so the body is dropped.
     */
    fun requestPasswordReset(email: String): Result<Unit> =
        send("POST", "/auth/v1/recover", null, JSONObject().put("email", email)).map { }

    /** The latest 100 calls, oldest first. */
    fun fetchCalls(accessToken: String): Result<List<CallRecord>> =
        rows("/rest/v1/calls?select=*&order=started_at.desc&limit=100", accessToken).mapCatching { a ->
            a.map { c ->
                val name = c.text("caller_name").ifBlank { "Unknown caller" }
                // Converted to the device's zone; an unparsable started_at leaves at null, so
                // timestamp becomes "" and startedHour null.
                val at = parseInstant(c.text("started_at"))?.atZone(ZoneId.systemDefault())
                // A missing transcript gives an empty list.
                val lines = c.optJSONArray("transcript") ?: JSONArray()
                // Matched to CallCategory ignoring case, so "leads" gives LEADS; a blank or
                // unknown value gives GENERAL.
                val kind = c.text("category")
                // initials take the first letter of up to two words, e.g. "Unknown caller" gives
                // "UC". bookedTime shows booked_for formatted, or the raw text if it does not
                // parse. The server sorts newest first so limit keeps the latest 100, and reversed
                // then flips that order.
                CallRecord(
                    id = c.text("id"),
                    callerName = name,
                    initials = name.split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
                    phoneNumber = c.text("caller_number"),
                    timestamp = at?.let { shown.format(it) } ?: "",
                    summary = c.text("summary"),
                    category = CallCategory.entries.firstOrNull { it.name.equals(kind, ignoreCase = true) } ?: CallCategory.GENERAL,
                    durationSeconds = c.optInt("duration_seconds"),
                    isHandled = c.optBoolean("handled"),
                    transcript = lines.map { TranscriptMessage(it.text("sender"), it.text("message"), it.text("timestamp")) },
                    bookedTime = c.text("booked_for").ifBlank { null }?.let { b -> parseInstant(b)?.atZone(ZoneId.systemDefault())?.let(shown::format) ?: b },
                    leadEmail = c.text("lead_email").ifBlank { null },
                    serviceInterest = c.text("service_interest").ifBlank { null },
                    startedHour = at?.hour,
                    startedIso = c.text("started_at"),
                    recordingPath = c.text("recording_path").ifBlank { null },
                    outcome = c.text("outcome"),
                    callerNumber = c.text("caller_number"),
                    callerNumberSource = c.text("caller_number_source"),
                    bookedForIso = c.text("booked_for"),
                    urgent = c.optBoolean("urgent"),
                )
            }.reversed()
        }

    /** The signed-in account's client row, or null when it has none yet. */
    fun fetchClient(accessToken: String): Result<JSONObject?> =
        rows("/rest/v1/clients?select=*&limit=1", accessToken).mapCatching { it.optJSONObject(0) }

    /**
     * select names only the requested columns, e.g. [name, phone] becomes select=name%2Cphone;
     * unlike fetchClient, an empty reply is a failure here.
     */
    fun fetchClientColumns(accessToken: String, rowId: String, keys: List<String>): Result<JSONObject> =
        rows("/rest/v1/clients?id=eq.${enc(rowId)}&select=${enc(keys.joinToString(","))}", accessToken)
            .mapCatching { it.optJSONObject(0) ?: error("No client row $rowId") }

    /** Saves through the update-client function; a null row id means the caller's own row. The count of rows updated. */
    fun updateClient(accessToken: String, patch: JSONObject, rowId: String?): Result<Int> =
        obj("POST", "/functions/v1/update-client", accessToken, JSONObject().put("row_id", rowId ?: JSONObject.NULL).put("patch", patch))
            .map { it.optInt("updated") }

    /**
     * return=representation makes the server send back the changed rows, so their count is the
     * result and 0 means nothing matched.
     */
    fun patchClient(accessToken: String, patch: JSONObject, rowId: String): Result<Int> =
        send("PATCH", "/rest/v1/clients?id=eq.${enc(rowId)}", accessToken, patch, "return=representation").mapCatching { JSONArray(it).length() }

    /**
     * Times are shown in the given zone, not the device's; an unparsable starts_at leaves the
     * display, date and time strings empty while startsAtIso keeps the raw text.
     */
    fun fetchAppointments(accessToken: String, clientRowId: String, zone: ZoneId): Result<List<AppointmentItem>> =
        rows("/rest/v1/appointments?client_id=eq.${enc(clientRowId)}&order=starts_at.asc", accessToken).mapCatching { a ->
            a.map { r ->
                val at = parseInstant(r.text("starts_at"))?.atZone(zone)
                // timeIso is 24-hour and zero-padded, e.g. 9:05 am gives "09:05". A missing
                // duration reads as 30, and an unknown status or meeting type reads as CONFIRMED
                // or PHONE_CALL.
                AppointmentItem(
                    id = r.text("id"),
                    clientName = r.text("customer_name"),
                    clientPhone = r.text("customer_phone"),
                    clientEmail = r.text("customer_email"),
                    dateTimeString = at?.let { DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a", Locale.US).format(it) } ?: "",
                    dateIso = at?.toLocalDate()?.toString() ?: "",
                    timeIso = at?.toLocalTime()?.let { "%02d:%02d".format(it.hour, it.minute) } ?: "",
                    startsAtIso = r.text("starts_at"),
                    durationMinutes = r.optInt("duration_minutes", 30),
                    serviceRequested = r.text("service"),
                    status = AppointmentStatus.entries.firstOrNull { it.name.equals(r.text("status"), ignoreCase = true) } ?: AppointmentStatus.CONFIRMED,
                    meetingType = MeetingType.entries.firstOrNull { it.name.equals(r.text("meeting_type"), ignoreCase = true) } ?: MeetingType.PHONE_CALL,
                    meetingLink = r.text("meeting_link").ifBlank { null },
                    bookedBy = r.text("booked_by").ifBlank { "AI receptionist" },
                    sourceCallId = r.text("source_call_id").ifBlank { null },
                    confirmationCode = r.text("confirmation_code"),
                    notes = r.text("notes"),
                )
            }
        }

    /**
     * Newest submission first; a blank name reads as "Lead" and a blank status as "new".
     */
    fun fetchLeads(accessToken: String, clientRowId: String): Result<List<Lead>> =
        rows("/rest/v1/leads?client_id=eq.${enc(clientRowId)}&order=submitted_at.desc", accessToken).mapCatching { a ->
            a.map {
                // The arguments are positional: id, name, page, status, phone, email, contact,
                // message, crm_notes, submitted_at.
                Lead(
                    it.text("id"), it.text("name").ifBlank { "Lead" }, it.text("page"), it.text("status").ifBlank { "new" }, it.text("phone"),
                    it.text("email"), it.text("contact"), it.text("message"), it.text("crm_notes"), it.text("submitted_at"),
                )
            }
        }

    /**
     * Oldest first, so the list reads top to bottom as a conversation.
     */
    fun fetchMessages(accessToken: String, clientRowId: String): Result<List<TextMessage>> =
        rows("/rest/v1/messages?client_id=eq.${enc(clientRowId)}&order=created_at.asc", accessToken).mapCatching { a ->
            a.map { TextMessage(it.text("id"), it.text("direction"), it.text("peer"), it.text("body"), it.text("created_at")) }
        }

    fun askMuse(token: String, text: String, pending: String): Result<JSONObject> =
        obj("POST", "/functions/v1/ask-muse", token, JSONObject().put("text", text).put("pending", pending))

    /**
     * Each change is sent as {field, value}. A Kotlin null is sent as JSONObject.NULL because
     * org.json's put would remove the key for a plain null.
     */
    fun askMuseApply(accessToken: String, said: String, changes: List<Pair<String, Any?>>): Result<JSONObject> =
        obj(
            "POST", "/functions/v1/ask-muse", accessToken,
            JSONObject().put("said", said).put("apply", JSONArray(changes.map { JSONObject().put("field", it.first).put("value", it.second ?: JSONObject.NULL) })),
        )

    fun sendLineSms(accessToken: String, to: String, text: String): Result<Unit> =
        send("POST", "/functions/v1/send-sms", accessToken, JSONObject().put("to", to).put("body", text)).map { }

    /** A short-lived ticket for the booking behind [confirmationCode], with the times it may move to. */
    fun openAppointmentTicket(confirmationCode: String): Result<BookingTicket> =
        obj("POST", "/functions/v1/booking-ticket", null, JSONObject().put("code", confirmationCode))
            .mapCatching { BookingTicket(it.getString("ticket"), slots(it)) }

    /** The new start time, as the server stored it. */
    fun rescheduleByTicket(ticket: String, startsAtIso: String): Result<String> =
        obj("POST", "/functions/v1/booking-ticket", null, JSONObject().put("ticket", ticket).put("op", "move").put("starts_at", startsAtIso))
            .map { it.text("starts_at") }

    /**
     * Like the other ticket operations it sends no user token, so the ticket alone authorises it.
     */
    fun cancelByTicket(ticket: String): Result<Unit> =
        send("POST", "/functions/v1/booking-ticket", null, JSONObject().put("ticket", ticket).put("op", "cancel")).map { }

    /**
     * Two round trips: first a ticket for the code, then the move. getOrThrow inside mapCatching
     * carries a failed move out as this result's failure.
     */
    fun moveAppointment(code: String, startIso: String): Result<String> =
        openAppointmentTicket(code).mapCatching { rescheduleByTicket(it.ticket, startIso).getOrThrow() }

    /**
     * Public booking with no user token; the anon key authorises it.
     */
    fun bookAppointment(biz: String, startIso: String, name: String, phone: String): Result<BookedAppointment> =
        obj("POST", "/functions/v1/book", null, JSONObject().put("biz", biz).put("start", startIso).put("name", name).put("phone", phone))
            .mapCatching { BookedAppointment(it.text("id"), it.text("confirmation_code"), it.text("starts_at")) }

    /**
     * A reply without date keeps the date that was asked for.
     */
    fun fetchOpenSlots(accessToken: String, date: String): Result<OpenSlots> =
        obj("GET", "/functions/v1/open-slots?date=${enc(date)}", accessToken)
            .mapCatching { OpenSlots(it.text("date").ifBlank { date }, it.optBoolean("closed"), slots(it)) }

    /**
     * No return preference is set, so success does not show whether any row matched the id.
     */
    fun updateAppointmentStatus(accessToken: String, appointmentId: String, status: String): Result<Unit> =
        send("PATCH", "/rest/v1/appointments?id=eq.${enc(appointmentId)}", accessToken, JSONObject().put("status", status)).map { }

    fun updateCallHandled(accessToken: String, callId: String, handled: Boolean): Result<Unit> =
        send("PATCH", "/rest/v1/calls?id=eq.${enc(callId)}", accessToken, JSONObject().put("handled", handled)).map { }

    fun updateCallNote(accessToken: String, callId: String, note: String): Result<Unit> =
        send("PATCH", "/rest/v1/calls?id=eq.${enc(callId)}", accessToken, JSONObject().put("note", note)).map { }

    fun deleteAppointment(accessToken: String, appointmentId: String): Result<Unit> =
        send("DELETE", "/rest/v1/appointments?id=eq.${enc(appointmentId)}", accessToken).map { }

    /** The receptionist's answer to a caller's text, given the conversation so far (oldest first). */
    fun receptionistReply(accessToken: String, messages: List<TranscriptMessage>): Result<String> =
        obj("POST", "/functions/v1/receptionist-chat", accessToken, JSONObject().put("messages", JSONArray(messages.map {
            // Only sender and message go up; timestamps stay on the device.
            JSONObject().put("sender", it.sender).put("message", it.message)
        }))).map { it.text("reply") }

    fun deleteCall(accessToken: String, callId: String): Result<Unit> =
        send("DELETE", "/rest/v1/calls?id=eq.${enc(callId)}", accessToken).map { }

    /**
     * A reply without url is a failure.
     */
    fun fetchRecordingUrl(accessToken: String, callId: String): Result<String> =
        obj("POST", "/functions/v1/recording-url", accessToken, JSONObject().put("call_id", callId)).mapCatching { it.getString("url") }

    /** The spoken sample as audio bytes. */
    fun fetchVoicePreview(accessToken: String, voiceId: String, speed: Float, text: String, language: String): Result<ByteArray> =
        runCatching {
            val body = JSONObject().put("voice_id", voiceId).put("speed", speed.toDouble()).put("text", text).put("language", language)
            // Bypasses send because the reply is audio bytes, which reading as a string would
            // corrupt.
            http.newCall(request("POST", "/functions/v1/voice-preview", accessToken, body)).execute().use {
                // A failed reply is read as JSON for its error key, otherwise e.g. "HTTP 500"; the
                // throw lands in runCatching as a failed Result.
                if (!it.isSuccessful) error(runCatching { JSONObject(it.body!!.string()).getString("error") }.getOrDefault("HTTP ${it.code}"))
                // The whole audio body is read into memory at once.
                it.body!!.bytes()
            }
        }

    fun fetchSimulatedCall(accessToken: String): Result<SimulatedCall> =
        obj("POST", "/functions/v1/sim-call", accessToken, JSONObject()).mapCatching {
            // url and token are required; room and agent name may be blank, and max_seconds falls
            // back to 120.
            SimulatedCall(it.getString("url"), it.getString("token"), it.text("room"), it.text("agent_name"), it.optInt("max_seconds", 120))
        }

    fun fetchChatUsage(accessToken: String, clientRowId: String): Result<ChatUsage> =
        obj("POST", "/functions/v1/chat-usage", accessToken, JSONObject().put("client_id", clientRowId)).map {
            // Blank period dates become null, which ChatUsage treats as unknown.
            ChatUsage(it.optInt("conversations"), it.text("period_start").ifBlank { null }, it.text("period_end").ifBlank { null })
        }

    fun fetchGoogleConnectUrl(accessToken: String, clientRowId: String): Result<String> =
        obj("POST", "/functions/v1/google-connect", accessToken, JSONObject().put("client_id", clientRowId)).mapCatching { it.getString("url") }

    fun googleDisconnect(accessToken: String): Result<Unit> =
        send("POST", "/functions/v1/google-disconnect", accessToken, JSONObject()).map { }

    fun createGcalEvent(accessToken: String, summary: String, description: String, startIso: String, durationMinutes: Int): Result<Unit> =
        send(
            "POST", "/functions/v1/gcal-event", accessToken,
            JSONObject().put("summary", summary).put("description", description).put("start", startIso).put("minutes", durationMinutes),
        ).map { }

    /** One account-deletion function ([op] names it): the HTTP code and body, read by model/AccountDeletion. */
    fun accountDeleteOp(accessToken: String, op: String, typed: String? = null): Pair<Int, String> =
        exchange("POST", "/functions/v1/$op", accessToken, JSONObject().apply { if (typed != null) put("confirm", typed) })

    /**
     * merge-duplicates asks the server to merge with an existing row on a key conflict instead of
     * rejecting the insert.
     */
    fun upsertPushToken(accessToken: String, token: String, clientId: String): Result<Unit> =
        send(
            "POST", "/rest/v1/push_tokens", accessToken,
            JSONObject().put("token", token).put("client_id", clientId).put("platform", "android"), "resolution=merge-duplicates",
        ).map { }

    /**
     * The token is encoded into the filter, so characters such as : or / cannot break the query.
     */
    fun deletePushToken(accessToken: String, token: String): Result<Unit> =
        send("DELETE", "/rest/v1/push_tokens?token=eq.${enc(token)}", accessToken).map { }

    /** The business's calendar feed, or "" while it has no id or key. */
    fun icalFeedUrl(clientId: String, icalKey: String): String =
        if (clientId.isBlank() || icalKey.isBlank()) "" else "${BuildConfig.SUPABASE_URL}/functions/v1/ical?biz=${enc(clientId)}&key=${enc(icalKey)}"
}
