// Stands in for the Supabase project the app talks to (auth, REST tables, edge functions) and, through
// Onboard.kt, for the onboarding endpoint. Runs in the test JVM on the port of BuildConfig.SUPABASE_URL,
// over an in-memory Store seeded from seed.json. Billing always answers unpaid, and nothing here marks an
// account paid: only the tests do that, with their own code (AppJobTest.setPaid).
package stubs.backend

import com.example.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class Reply(val code: Int, val body: Any? = null)

fun ok(body: Any? = JSONObject().put("ok", true)) = Reply(200, body)
fun fail(code: Int, message: String) = Reply(code, JSONObject().put("error", message).put("message", message))
fun JSONObject.text(k: String): String = if (isNull(k)) "" else optString(k, "")
fun <T> JSONArray.rows(f: (JSONObject) -> T): List<T> = (0 until length()).map { f(getJSONObject(it)) }
fun log(line: String) = System.err.println("[backend-stub] $line")

class Store(private val seed: File) {
    class User(val id: String, val email: String, val password: String, var deleteAfter: String? = null)
    class Ticket(val apptId: String, val minted: Long, val slots: List<String>)

    val users = mutableListOf<User>()
    val tables = listOf("clients", "calls", "leads", "messages", "appointments", "push_tokens").associateWith { mutableListOf<JSONObject>() }
    var config = JSONObject()
    val numbers = mutableListOf<String>()
    val access = HashMap<String, Pair<String, Long>>()
    val refresh = HashMap<String, String>()
    val tickets = HashMap<String, Ticket>()
    val codes = HashMap<String, String>()
    val tries = HashMap<String, Int>()
    var now: () -> Long = System::currentTimeMillis

    init { reset() }

    /** Back to the seed: every write, token and code is forgotten. */
    @Synchronized fun reset() {
        val j = JSONObject(seed.readText())
        users.clear()
        numbers.clear()
        listOf<MutableMap<String, *>>(access, refresh, tickets, codes, tries).forEach { it.clear() }
        users += j.getJSONArray("users").rows { User(it.text("id"), it.text("email"), it.text("password")) }
        tables.forEach { (k, v) -> v.clear(); v += j.optJSONArray(k)?.rows { it }.orEmpty() }
        config = j.getJSONObject("config")
        numbers += j.getJSONArray("numbers").let { a -> (0 until a.length()).map { a.getString(it) } }
    }

    /** The last text code sent to [mobile] (it is also written to the log). */
    @Synchronized fun smsCode(mobile: String): String? = codes[mobile]

    fun mint(u: User): JSONObject {
        // Access and refresh tokens here are opaque random strings kept in the store, not signed
        // JWTs as Supabase Auth issues, so code that decodes the access token or reads its claims
        // finds nothing to read.
        val at = "at-" + UUID.randomUUID()
        val rt = "rt-" + UUID.randomUUID()
        access[at] = u.id to now() + 3_600_000
        refresh[rt] = u.id
        return JSONObject().put("access_token", at).put("refresh_token", rt).put("expires_in", 3600).put("token_type", "bearer")
            .put("user", JSONObject().put("id", u.id).put("email", u.email))
    }

    fun userOf(token: String?): User? = access[token]?.takeIf { it.second > now() }?.let { (id, _) -> users.firstOrNull { it.id == id } }

    fun clientIds(uid: String) = tables.getValue("clients").filter { it.text("user_id") == uid }.map { it.text("id") }

    fun ownRows(uid: String, table: String): List<JSONObject> =
        if (table == "clients") tables.getValue(table).filter { it.text("user_id") == uid }
        else clientIds(uid).let { ids -> tables.getValue(table).filter { it.text("client_id") in ids } }

    fun client(uid: String) = ownRows(uid, "clients").firstOrNull()

    fun paid(row: JSONObject?) = row?.text("subscription_status") in setOf("trialing", "active", "past_due")

    /** Open start times (UTC ISO) on [date], from the business hours, every 30 minutes, none taken or past. */
    fun openSlots(row: JSONObject, date: LocalDate): List<String> {
        val zone = runCatching { ZoneId.of(row.text("timezone")) }.getOrDefault(ZoneId.of("UTC"))
        val (from, to) = hoursOn(row.text("hours"), date) ?: return emptyList()
        val taken = tables.getValue("appointments").filter { it.text("client_id") == row.text("id") && it.text("status") != "cancelled" }
            .map { Instant.parse(it.text("starts_at")) }.toSet()
        return generateSequence(date.atTime(from).atZone(zone).toInstant()) { it.plusSeconds(1800) }
            .takeWhile { it.isBefore(date.atTime(LocalTime.MIN).plusMinutes(to.toLong()).atZone(zone).toInstant()) }
            .filter { it.toEpochMilli() > now() && it !in taken }.map { it.toString() }.toList()
    }

    /** The opening time and the closing minute of day for [date], read from hours like "Mon–Fri 8:00 AM–6:00 PM · Sun Closed" or "24/7". */
    private fun hoursOn(hours: String, date: LocalDate): Pair<LocalTime, Int>? {
        if (hours.trim() == "24/7") return LocalTime.MIN to 24 * 60
        val days = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
        val day = date.dayOfWeek.value - 1
        val time = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
        for (part in hours.split("·", ";", ",")) {
            val m = Regex("""(?i)^\s*(\w{3})\w*(?:\s*[–-]\s*(\w{3})\w*)?\s+(.+)$""").find(part) ?: continue
            val a = days.indexOf(m.groupValues[1].lowercase())
            val b = m.groupValues[2].ifBlank { m.groupValues[1] }.lowercase().let(days::indexOf)
            if (a < 0 || b < 0 || day !in (if (a <= b) a..b else (a..6) + (0..b))) continue
            val span = m.groupValues[3].trim().split(Regex("\\s*[–-]\\s*"))
            if (span.size != 2) return null
            return runCatching { LocalTime.parse(span[0].uppercase(), time) to LocalTime.parse(span[1].uppercase(), time).toSecondOfDay() / 60 }.getOrNull()
        }
        return null
    }
}

object BackendStub {
    private const val KEY = "stubs.backend.store"
    private const val OFFLINE = "stubs.backend.offline"

    /** Starts the stand-in on SUPABASE_URL's port, once per JVM (later calls, from any class loader, do nothing). */
    fun start() = synchronized(System.getProperties()) {
        if (System.getProperties()[KEY] != null) return@synchronized
        val store = Store(File("stubs/backend/seed.json"))
        HttpServer.create(InetSocketAddress("localhost", URI(BuildConfig.SUPABASE_URL).port), 0).apply {
            createContext("/") { ex -> if (System.getProperties()[OFFLINE] == true) ex.close() else synchronized(store) { answer(ex, route(store, ex)) } }
            executor = Executors.newSingleThreadExecutor { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            start()
        }
        System.getProperties()[KEY] = store
    }

    /** Test code: while on, every connection is dropped unanswered, as when the server cannot be reached. */
    fun offline(on: Boolean) { System.getProperties()[OFFLINE] = on }

    /** Test code: the running store back to the seed. */
    fun reset() { live("reset") }

    /** Test code: the text code last sent to [mobile]. */
    fun smsCode(mobile: String) = live("smsCode", mobile) as String?

    // The store may live in another class loader (Robolectric sandboxes), hence the reflective call.
    private fun live(method: String, vararg args: String): Any? {
        start()
        val s = System.getProperties()[KEY]!!
        return s.javaClass.getMethod(method, *Array(args.size) { String::class.java }).invoke(s, *args)
    }

    private fun answer(ex: HttpExchange, r: Reply) {
        val bytes = when (val b = r.body) { null -> ByteArray(0); is ByteArray -> b; else -> b.toString().toByteArray() }
        ex.responseHeaders.add("Content-Type", if (r.body is ByteArray) "audio/wav" else "application/json")
        // One request a connection: a client never reuses a connection the last test left behind.
        ex.responseHeaders.add("Connection", "close")
        ex.sendResponseHeaders(r.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(s: Store, ex: HttpExchange): Reply = runCatching {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotBlank() }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        val raw = ex.requestBody.readBytes().decodeToString().trim()
        val body = if (raw.startsWith("{")) JSONObject(raw) else JSONObject()
        // Only the Authorization header is looked at: the apikey header is never checked, unlike
        // Supabase, whose gateway refuses requests that carry no API key.
        val user = s.userOf(ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "))
        val prefer = ex.requestHeaders.getFirst("Prefer").orEmpty()
        when {
            path.startsWith("/auth/v1/") -> auth(s, path.removePrefix("/auth/v1/"), query["grant_type"], body, user)
            path == "/api/onboard" -> onboard(s, user, body)
            path.startsWith("/functions/v1/") -> function(s, path.removePrefix("/functions/v1/"), body, query, user)
            // A request with no bearer token is refused here as well, while Supabase, given only
            // the API key, runs it as the anon role under the table's row-level policies.
            path.startsWith("/rest/v1/") && user == null -> fail(401, "JWT expired or missing")
            path.startsWith("/rest/v1/") -> rest(s, user!!, ex.requestMethod, path.removePrefix("/rest/v1/"), query, raw, prefer)
            else -> fail(404, "No such route $path")
        }
    }.getOrElse { fail(400, it.message ?: "Bad request") }

    private fun auth(s: Store, op: String, grant: String?, body: JSONObject, user: Store.User?): Reply = when {
        op == "token" && grant == "password" ->
            s.users.firstOrNull { it.email.equals(body.text("email"), true) && it.password == body.text("password") }
                ?.let { ok(s.mint(it)) } ?: Reply(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid login credentials"))
        op == "token" && grant == "refresh_token" ->
            s.refresh.remove(body.text("refresh_token"))?.let { id -> ok(s.mint(s.users.first { it.id == id })) }
                ?: Reply(400, JSONObject().put("error", "invalid_grant").put("error_description", "Invalid Refresh Token: Refresh Token Not Found"))
        op == "recover" -> {
            // Recovery only writes a log line; unlike Supabase Auth, no mail is sent and no
            // recovery token is made, so there is nothing to complete a reset with.
            if (s.users.any { it.email.equals(body.text("email"), true) }) log("mail to ${body.text("email")}: password reset link")
            ok(JSONObject())
        }
        op == "signup" -> when {
            s.users.any { it.email.equals(body.text("email"), true) } -> Reply(422, JSONObject().put("msg", "User already registered"))
            body.text("password").length < 6 -> Reply(422, JSONObject().put("msg", "Password should be at least 6 characters"))
            !body.text("email").matches(Regex("""^[^\s@]+@[^\s@]+\.[^\s@]{2,}$""")) -> Reply(422, JSONObject().put("msg", "Unable to validate email address: invalid format"))
            else -> Store.User("u-" + UUID.randomUUID(), body.text("email").lowercase(), body.text("password")).let { s.users += it; ok(s.mint(it)) }
        }
        op == "user" && user != null -> ok(JSONObject().put("id", user.id).put("email", user.email))
        op == "user" -> fail(401, "Invalid JWT")
        else -> fail(404, "No such auth route $op")
    }

    // Columns only billing may set: no request writes them.
    private val LOCKED = setOf("id", "user_id", "plan", "subscription_status", "trial_status", "trial_via", "trial_ends_at", "current_period_end")

    private fun locked(patch: JSONObject, also: Set<String> = emptySet()) = patch.keys().asSequence().firstOrNull { it in LOCKED && it !in also }
        ?.let { fail(403, "permission denied for column $it") }

    private fun rest(s: Store, u: Store.User, method: String, table: String, q: Map<String, String>, raw: String, prefer: String): Reply {
        if (table !in s.tables) return fail(404, "relation \"$table\" does not exist")
        // Only select, order and limit are read as options; every other key, offset included, is
        // taken as a column filter, so a paging request that PostgREST would answer gets a 400
        // here.
        val filters = q - setOf("select", "order", "limit")
        // Only eq. filters are understood; PostgREST's other operators (neq, gt, lt, like, in, is
        // and the rest) are refused with 400. Values are compared as text, and a filter on a
        // column a row lacks simply matches nothing, where PostgREST reports an unknown column.
        filters.values.firstOrNull { !it.startsWith("eq.") }?.let { return fail(400, "unsupported filter $it") }
        var rows = s.ownRows(u.id, table).filter { r -> filters.all { (k, v) -> r.opt(k)?.toString() == v.removePrefix("eq.") } }
        val back = prefer.contains("return=representation")
        return when (method) {
            "GET" -> {
                // Sorting compares values as text, so numbers sort as strings ("10" before "9")
                // and nulls as empty strings, unlike PostgREST, which sorts by column type; only a
                // trailing .desc reverses, so "col.desc.nullslast" sorts ascending.
                q["order"]?.let { o -> val c = o.substringBefore("."); rows = rows.sortedBy { it.text(c) }.let { if (o.endsWith(".desc")) it.reversed() else it } }
                q["limit"]?.let { rows = rows.take(it.toInt()) }
                // select is only split on commas into plain keys: embedded resources, aliases and
                // casts are not understood, and a column a row lacks comes back as null instead of
                // the error PostgREST gives.
                val cols = q["select"]?.takeIf { it != "*" }?.split(",")
                ok(JSONArray(rows.map { r -> cols?.let { c -> JSONObject().apply { c.forEach { k -> put(k, r.opt(k) ?: JSONObject.NULL) } } } ?: r }))
            }
            "PATCH" -> {
                val patch = JSONObject(raw)
                locked(patch)?.let { return it }
                rows.forEach { r -> patch.keys().forEach { r.put(it, patch.get(it)) } }
                if (back) ok(JSONArray(rows)) else Reply(204)
            }
            "DELETE" -> { s.tables.getValue(table).removeAll(rows.toSet()); Reply(204) }
            "POST" -> {
                val row = JSONObject(raw)
                locked(row, if (table == "clients") setOf("id", "user_id") else setOf("id"))?.let { return it }
                if (table == "clients") row.put("user_id", row.optString("user_id", u.id))
                if (table == "clients" && row.text("user_id") != u.id || table != "clients" && row.text("client_id") !in s.clientIds(u.id))
                    return fail(403, "new row violates row-level security policy for table \"$table\"")
                // The conflict key is fixed per table (token for push_tokens, id elsewhere); an
                // on_conflict query parameter is not honoured as in PostgREST, and is instead
                // taken as a filter and refused unless its value starts with eq.
                val key = if (table == "push_tokens") "token" else "id"
                if (!row.has(key)) row.put(key, UUID.randomUUID().toString())
                val same = s.tables.getValue(table).firstOrNull { it.text(key) == row.text(key) }
                if (same != null && (!prefer.contains("merge-duplicates") || same !in s.ownRows(u.id, table)))
                    return fail(409, "duplicate key value violates unique constraint on $key")
                // An upsert replaces the whole stored row with the posted one, so columns left out
                // of the request are dropped, whereas PostgREST's merge-duplicates updates only
                // the posted columns and keeps the rest.
                s.tables.getValue(table).remove(same)
                s.tables.getValue(table) += row
                Reply(201, if (back) JSONArray().put(row) else null)
            }
            else -> fail(405, "Method $method not allowed")
        }
    }

    private val SLOT_LABEL = DateTimeFormatter.ofPattern("EEE, MMM d, h:mm a", Locale.US)

    private fun slotsJson(row: JSONObject, starts: List<String>) = JSONArray(starts.map {
        JSONObject().put("start", it).put("label", SLOT_LABEL.format(Instant.parse(it).atZone(ZoneId.of(row.text("timezone")))))
    })

    private fun function(s: Store, name: String, b: JSONObject, q: Map<String, String>, u: Store.User?): Reply {
        if (name == "booking-ticket") return ticket(s, b)
        if (name == "book") {
            val row = s.tables.getValue("clients").firstOrNull { it.text("id") == b.text("biz") } ?: return fail(404, "No such business")
            if (b.text("name").isBlank() || b.text("phone").isBlank()) return fail(400, "A name and a phone number are needed")
            val start = runCatching { Instant.parse(b.text("start")).toString() }.getOrNull() ?: return fail(400, "Unreadable start time")
            val date = Instant.parse(start).atZone(ZoneId.of(row.text("timezone"))).toLocalDate()
            if (start !in s.openSlots(row, date)) return fail(409, "That time is not open")
            val code = row.text("business").split(" ").take(2).joinToString("") { it.take(1).uppercase() } + "-" + (1000..9999).random()
            val appt = JSONObject().put("id", "appt-" + UUID.randomUUID()).put("client_id", row.text("id")).put("customer_name", b.text("name"))
                .put("customer_phone", b.text("phone")).put("starts_at", start).put("duration_minutes", 30).put("service", "")
                .put("status", "confirmed").put("confirmation_code", code).put("booked_by", "Owner").put("meeting_type", "phone_call")
            s.tables.getValue("appointments") += appt
            return ok(JSONObject().put("id", appt.text("id")).put("confirmation_code", code).put("starts_at", start))
        }
        u ?: return fail(401, "Invalid JWT")
        val row = s.client(u.id) ?: return fail(404, "This sign-in has no business yet")
        return when (name) {
            "update-client" -> {
                val target = if (b.isNull("row_id")) row else s.ownRows(u.id, "clients").firstOrNull { it.text("id") == b.text("row_id") }
                val patch = b.getJSONObject("patch")
                locked(patch)?.let { return it }
                target?.let { t -> patch.keys().forEach { t.put(it, patch.get(it)) } }
                ok(JSONObject().put("updated", if (target == null) 0 else 1))
            }
            "ask-muse" -> muse(s, u, row, b)
            "receptionist-chat" -> receptionist(row, b)
            "send-sms" -> {
                if (b.text("to").isBlank() || b.text("body").isBlank()) return fail(400, "A number and a message are needed")
                log("sms from ${row.text("assigned_number")} to ${b.text("to")}: ${b.text("body")}")
                s.tables.getValue("messages") += JSONObject().put("id", "msg-" + UUID.randomUUID()).put("client_id", row.text("id"))
                    .put("direction", "out").put("peer", b.text("to")).put("body", b.text("body")).put("created_at", Instant.ofEpochMilli(s.now()).toString())
                ok()
            }
            "open-slots" -> {
                val date = LocalDate.parse(q["date"] ?: b.text("date"))
                val open = s.openSlots(row, date)
                ok(JSONObject().put("date", date.toString()).put("closed", open.isEmpty()).put("slots", slotsJson(row, open)))
            }
            "recording-url" -> s.ownRows(u.id, "calls").firstOrNull { it.text("id") == b.text("call_id") && it.text("recording_path").isNotBlank() }
                ?.let { ok(JSONObject().put("url", "${BuildConfig.SUPABASE_URL}/storage/v1/object/sign/recordings/${it.text("recording_path")}?token=${UUID.randomUUID()}")) }
                ?: fail(404, "This call has no recording")
            "voice-preview" -> voice(b)
            "sim-call" -> ok(
                JSONObject().put("url", BuildConfig.SUPABASE_URL.replace("http", "ws") + "/livekit").put("token", "lk-" + UUID.randomUUID())
                    .put("room", "sim-" + row.text("id")).put("agent_name", row.text("agent_name")).put("max_seconds", 120),
            )
            "chat-usage" -> ok(
                JSONObject().put("conversations", row.optInt("chat_conversations"))
                    .put("period_start", row.opt("current_period_start") ?: JSONObject.NULL).put("period_end", row.opt("current_period_end") ?: JSONObject.NULL),
            )
            "google-connect" -> ok(JSONObject().put("url", "${BuildConfig.SUPABASE_URL}/functions/v1/google-oauth?state=${row.text("id")}"))
            "google-disconnect" -> { row.put("google_email", "").put("google_connected_at", JSONObject.NULL); ok() }
            "gcal-event" -> if (row.text("google_email").isBlank()) fail(409, "Google Calendar is not connected")
                else { log("calendar event for ${row.text("google_email")}: ${b.text("summary")} at ${b.text("start")}"); ok() }
            "account-delete-status" -> ok(JSONObject().put("armed", true).put("requested", u.deleteAfter != null).put("delete_after", u.deleteAfter ?: JSONObject.NULL))
            "account-delete-request" -> {
                val typed = b.text("confirm").trim().replace(Regex("\\s+"), " ")
                val phrase = "DELETE " + row.text("business").trim().replace(Regex("\\s+"), " ")
                when {
                    s.paid(row) -> fail(409, "Cancel the plan first")
                    !typed.startsWith("DELETE ") || !typed.equals(phrase, true) -> fail(400, "Type DELETE followed by your business name.")
                    else -> {
                        u.deleteAfter = u.deleteAfter ?: Instant.ofEpochMilli(s.now()).plusSeconds(7 * 86_400).toString()
                        ok(JSONObject().put("ok", true).put("delete_after", u.deleteAfter))
                    }
                }
            }
            "account-delete-cancel" -> { u.deleteAfter = null; ok() }
            else -> fail(404, "Function $name not found")
        }
    }

    /** The caller's ticket link: open by confirmation code (15-minute ticket with the open times of the next week), then one move or cancel. */
    private fun ticket(s: Store, b: JSONObject): Reply {
        val appts = s.tables.getValue("appointments")
        if (b.has("code")) {
            val a = appts.firstOrNull { it.text("confirmation_code") == b.text("code") && it.text("status") != "cancelled" }
                ?: return fail(404, "No open booking with that code")
            val row = s.tables.getValue("clients").first { it.text("id") == a.text("client_id") }
            val today = Instant.ofEpochMilli(s.now()).atZone(ZoneId.of(row.text("timezone"))).toLocalDate()
            val open = (0L..7L).flatMap { s.openSlots(row, today.plusDays(it)) }.take(24)
            val t = "tk-" + UUID.randomUUID()
            s.tickets[t] = Store.Ticket(a.text("id"), s.now(), open)
            return ok(JSONObject().put("ticket", t).put("starts_at", a.text("starts_at")).put("slots", slotsJson(row, open)))
        }
        val t = s.tickets[b.text("ticket")]?.takeIf { s.now() - it.minted < 15 * 60_000 } ?: return fail(410, "This booking link has expired. Open the booking again.")
        val a = appts.first { it.text("id") == t.apptId }
        return when (b.text("op")) {
            "cancel" -> { s.tickets.remove(b.text("ticket")); a.put("status", "cancelled"); ok() }
            "move" -> if (b.text("starts_at") !in t.slots) fail(409, "That time is not open")
                else { s.tickets.remove(b.text("ticket")); a.put("starts_at", b.text("starts_at")); ok(JSONObject().put("starts_at", b.text("starts_at"))) }
            else -> fail(400, "Unknown op ${b.text("op")}")
        }
    }

    // Stand-in for the AI voice: a tone whose length follows the text and the speed, and whose pitch follows the voice id.
    private fun voice(b: JSONObject): Reply {
        val rate = 8000
        val n = (rate * (0.3 + b.text("text").length * 0.06) / b.optDouble("speed", 1.0).coerceIn(0.5, 2.0)).toInt()
        val hz = 180 + Math.floorMod(b.text("voice_id").hashCode(), 120)
        val pcm = ByteArray(n) { (128 + 40 * Math.sin(2 * Math.PI * hz * it / rate)).toInt().toByte() }
        fun le(v: Int, k: Int) = ByteArray(k) { (v shr (8 * it)).toByte() }
        val head = "RIFF".toByteArray() + le(36 + n, 4) + "WAVEfmt ".toByteArray() + le(16, 4) + le(1, 2) + le(1, 2) +
            le(rate, 4) + le(rate, 4) + le(1, 2) + le(8, 2) + "data".toByteArray() + le(n, 4)
        return Reply(200, head + pcm)
    }

    // Stand-in for the AI receptionist's text chat: answers the caller's last message from the client row
    // (hours, booking, the knowledge text's Q/A pairs), else takes a message.
    private fun receptionist(row: JSONObject, b: JSONObject): Reply {
        val said = b.optJSONArray("messages")?.rows { it }?.lastOrNull()?.text("message")?.lowercase().orEmpty()
        val faq = Regex("""Q: (.+)\n\s*A: (.+)""").findAll(row.text("knowledge")).map { it.groupValues[1] to it.groupValues[2] }
            .firstOrNull { (q, _) -> q.lowercase().split(Regex("\\W+")).filter { it.length > 3 }.any { it in said } }
        val reply = when {
            said.isBlank() -> return fail(400, "Nothing was said")
            faq != null -> faq.second
            "hour" in said || "open" in said -> "We're open ${row.text("hours")}."
            "book" in said || "appointment" in said -> "I can book that for you. What day suits you, and what's the best number to reach you?"
            else -> "Thanks for reaching ${row.text("business")}. I'll pass your message on and someone will get back to you."
        }
        return ok(JSONObject().put("reply", reply))
    }

    // Stand-in for the AI assistant: answers from the account's own rows, and turns "set <field> to <value>"
    // into a change to confirm; {said, apply} writes the confirmed changes to the client row.
    private fun muse(s: Store, u: Store.User, row: JSONObject, b: JSONObject): Reply {
        b.optJSONArray("apply")?.let { list ->
            val done = list.rows { it }
            done.firstOrNull { it.text("field") in LOCKED }?.let { return fail(403, "permission denied for column ${it.text("field")}") }
            done.forEach { row.put(it.text("field"), it.opt("value") ?: JSONObject.NULL) }
            return ok(JSONObject().put("ok", true).put("answer", "Saved ${done.size} change(s).").put("applied", JSONArray(done)))
        }
        val text = b.text("text").trim()
        val set = Regex("""(?i)^(?:set|change) (?:my |the )?([a-z_ ]+?) to (.+)$""").find(text)
        val field = set?.groupValues?.get(1)?.trim()?.replace(' ', '_')?.lowercase()
        if (set != null && field != null && row.has(field) && field !in LOCKED) {
            val to = set.groupValues[2].trim()
            val change = JSONObject().put("field", field).put("label", set.groupValues[1].trim()).put("from", row.text(field)).put("to", to)
                .put("value", to).put("confirm", true).put("hear", "Change ${set.groupValues[1].trim()} to $to?")
            return ok(JSONObject().put("answer", "").put("changes", JSONArray().put(change)).put("trace", JSONArray().put(JSONObject().put("k", "settings"))))
        }
        val calls = s.ownRows(u.id, "calls")
        val answer = "${row.text("business")}: ${calls.size} calls (${calls.count { !it.optBoolean("handled") }} not handled), " +
            "${s.ownRows(u.id, "leads").size} leads, ${s.ownRows(u.id, "appointments").count { it.text("status") == "confirmed" }} bookings."
        return ok(JSONObject().put("answer", answer).put("trace", JSONArray().put(JSONObject().put("k", if (calls.isEmpty()) "nocalls" else "rows"))))
    }
}
