// Stands in for the onboarding endpoint: POST <ONBOARD_URL> with a JSON body {op, ...}. Ops that act for an
// account need "Authorization: Bearer <access token>" (marked *). Request fields → reply, per op:
//   config                                      → the config pack (seed.json "config")
//   welcome-email       {email, lang, nocard}   → {ok}  (the mail is written to the log)
//   terms*              {sms}                   → {ok}
//   declaration*        {lang}                  → {ok}
//   read-site           {url, website}          → {details, hours, phone, knowledge} | 400 {error}
//   trial-code-send*    {mobile, lang}          → {ok, sent}  (the code is written to the log)
//   trial-code-verify*  {mobile, code, lang}    → {ok} | {ok:false, refused: no_code|too_many|wrong_code, message}
//   trial-pool-check*   {phone, lang}           → {ok}  (false: that phone already had a trial)
//   trial-start*        {lang}                  → {ok:false, disabled:true}: this stand-in grants no trial
//   trial-status*       {}                      → {kind ("none"|"active"|"ended"), daysLeft, minutesUsed, limit, expiresAt}
//   trial-pool-assign*  {lang}                  → {ok, number, notice} | {ok:true, waiting:true} | 409 {refused:"no_trial"}
//   trial-pool-scenario*{lang, scenario, carrier}→ {ok}
//   script-draft*       {answers:{..}, tweak, previous} → {greeting, script, questions[], gaps[]}
//   checkout*           {plan, cycle}           → {url}  (never marks the account paid)
// lang is "en" or "fr"; errors come as {error, message}.
package stubs.backend

import com.example.BuildConfig
import java.net.URI
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun onboard(s: Store, u: Store.User?, b: JSONObject): Reply {
    when (b.text("op")) {
        "config" -> return ok(s.config)
        "welcome-email" -> { log("mail to ${b.text("email")}: welcome (${b.text("lang")}, nocard=${b.optBoolean("nocard")})"); return ok() }
        // Stand-in for the AI site reader: the business name is read from the site's host name.
        "read-site" -> {
            val host = runCatching { URI(b.text("url").let { if ("://" in it) it else "https://$it" }).host }.getOrNull()
                ?.removePrefix("www.") ?: return fail(400, "Could not read that website")
            val name = host.substringBeforeLast(".").split('-', '.').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
            return ok(JSONObject().put("details", "$name ($host)").put("hours", "").put("phone", "").put("knowledge", ""))
        }
    }
    u ?: return fail(401, "Sign in again")
    val row = s.client(u.id)
    return when (b.text("op")) {
        "terms" -> { log("${u.email} accepted the terms (sms=${b.optBoolean("sms")})"); ok() }
        "declaration" -> { log("${u.email} signed the declaration (${b.text("lang")})"); ok() }
        "trial-code-send" -> {
            val code = (100000..999999).random().toString()
            s.codes[b.text("mobile")] = code
            s.tries[b.text("mobile")] = 0
            log("sms to ${b.text("mobile")}: your code is $code")
            ok(JSONObject().put("ok", true).put("sent", true))
        }
        "trial-code-verify" -> {
            val m = b.text("mobile")
            val code = s.codes[m] ?: return ok(refused("no_code", "Ask for a new code first."))
            val n = (s.tries[m] ?: 0) + 1
            s.tries[m] = n
            when {
                code == b.text("code") -> { s.codes.remove(m); ok() }
                n >= 5 -> { s.codes.remove(m); ok(refused("too_many", "Too many tries. Ask for a new code.")) }
                else -> ok(refused("wrong_code", "That code does not match."))
            }
        }
        "trial-pool-check" -> ok(JSONObject().put("ok", s.tables.getValue("clients").none {
            it.text("phone") == b.text("phone") && it.text("user_id") != u.id && it.text("trial_status").isNotBlank()
        }))
        "trial-start" -> ok(JSONObject().put("ok", false).put("disabled", true))
        "trial-status" -> {
            val ends = row?.text("trial_ends_at").orEmpty()
            val left = if (ends.isBlank()) 0 else ((Instant.parse(ends).toEpochMilli() - s.now()) / 86_400_000).toInt().coerceAtLeast(0)
            ok(JSONObject().put("kind", row?.text("trial_status")?.ifBlank { "none" } ?: "none").put("daysLeft", left)
                .put("minutesUsed", row?.optInt("trial_minutes_used") ?: 0).put("limit", s.config.getJSONObject("trial").optInt("minutes")).put("expiresAt", ends))
        }
        "trial-pool-assign" -> when {
            row == null || row.text("trial_status") != "active" -> Reply(409, refused("no_trial", "No trial is running on this account."))
            row.text("assigned_number").isNotBlank() -> ok(JSONObject().put("ok", true).put("number", row.text("assigned_number")))
            s.numbers.isEmpty() -> ok(JSONObject().put("ok", true).put("waiting", true))
            else -> ok(JSONObject().put("ok", true).put("number", s.numbers.removeAt(0).also { row.put("assigned_number", it) }).put("notice", ""))
        }
        "trial-pool-scenario" -> { row?.put("forward_scenario", b.text("scenario"))?.put("carrier", b.text("carrier")); ok() }
        // Stand-in for the AI script writer: the draft is assembled from the row and the answers given.
        "script-draft" -> {
            val a = b.optJSONObject("answers") ?: JSONObject()
            val lines = listOf("Take the caller's name, number and what they need.") + a.keys().asSequence().filter { a.text(it).isNotBlank() }.map { "${it.replaceFirstChar(Char::uppercase)}: ${a.text(it)}" }.toList() +
                listOfNotNull(row?.text("details")?.takeIf { it.isNotBlank() }, b.text("tweak").takeIf { it.isNotBlank() }?.let { "Note: $it" })
            ok(
                JSONObject().put("greeting", "Thanks for calling ${row?.text("business").orEmpty()}, this is ${row?.text("agent_name")?.ifBlank { null } ?: "Muse"}. How can I help?")
                    .put("script", lines.joinToString("\n"))
                    .put("questions", JSONArray(listOf("What is your name?", "What is the best number to reach you?", "What do you need help with?")))
                    .put("gaps", JSONArray(listOf("fee", "never", "area").filter { a.text(it).isBlank() })),
            )
        }
        "checkout" -> {
            val plans = s.config.getJSONArray("plans").rows { it.text("id") }
            if (b.text("plan") !in plans || b.text("cycle") !in setOf("monthly", "annual")) fail(400, "Unknown plan or cycle")
            else ok(JSONObject().put("url", "${BuildConfig.SUPABASE_URL}/checkout?plan=${b.text("plan")}&cycle=${b.text("cycle")}&session=${UUID.randomUUID()}"))
        }
        else -> fail(400, "Unknown op ${b.text("op")}")
    }
}

private fun refused(code: String, message: String) = JSONObject().put("ok", false).put("refused", code).put("message", message)
