/*
 * Sends every onboarding step to the backend through the injected OnbHttp and turns the replies
 * into results. Auth and the clients table are called directly on the trimmed base URL; every
 * other step goes through op, which posts one JSON object whose op field names the step. All
 * requests take their headers from headers, and ok judges each reply by status. On failure,
 * problem builds an Exception from the server's own text. REST replies are read as JSON arrays by
 * rows and firstOf, while op replies read single fields from a JSON object and fall back to null,
 * false or a failure when the status or a needed field is missing.
 */
package com.example.onboarding

import com.example.BuildConfig

/**
 * The onboarding backend: Supabase auth and the clients table at [BuildConfig.SUPABASE_URL], and
 * every other step as `POST` [BuildConfig.ONBOARD_URL] with `{op, ...}` and the bearer token.
 */
class OnboardingApi(private val http: OnbHttp = JvmOnbHttp()) {
    /**
     * Trailing slashes are trimmed because each path below starts with one; a base ending in '/'
     * joined with '/auth/v1/signup' would otherwise get a doubled slash.
     */
    private val base = BuildConfig.SUPABASE_URL.trimEnd('/')

    /**
     * The apikey and JSON content type go on every request. Authorization is added only for a
     * non-null token, so null-token calls go out without it. Extra headers are put last and so
     * replace any of the same name.
     */
    private fun headers(token: String?, extra: Map<String, String> = emptyMap()) = buildMap {
        put("apikey", BuildConfig.SUPABASE_ANON_KEY)
        put("Content-Type", "application/json")
        if (token != null) put("Authorization", "Bearer $token")
        putAll(extra)
    }

    /**
     * Asks the server to return the written row on insert and update; firstOf then reads that row
     * back.
     */
    private val returnRow = mapOf("Prefer" to "return=representation")

    /**
     * Any 2xx status counts as success. problem takes status 0 to mean the body holds the
     * transport error text.
     */
    private fun ok(r: OnbReply) = r.status in 200..299

    /** The server's own error text, else "HTTP n", else the transport error. */
    private fun problem(r: OnbReply): Exception {
        val j = MiniJson.obj(r.body)
        // The keys are tried in this order and the first non-blank value wins, so a body with both
        // message and error reports message.
        val msg = listOf("error_description", "msg", "message", "error").map { j.str(it) }.firstOrNull { it.isNotBlank() }
        // With no server text, status 0 returns the body as is, and any other status gives text
        // such as 'HTTP 422'.
        return Exception(msg ?: if (r.status == 0) r.body else "HTTP ${r.status}")
    }

    /** A REST row with JSON nulls read as "", so a cleared column shows as cleared. */
    private fun row(m: Any?): Map<String, Any>? = (m as? Map<*, *>)?.entries?.associate { (k, v) -> k.toString() to (v ?: "") }

    /**
     * A failed status and a 2xx body that is not a JSON array both become failures with problem's
     * text. Array elements that are not objects are dropped.
     */
    private fun rows(r: OnbReply): Result<List<Map<String, Any>>> =
        if (!ok(r)) Result.failure(problem(r))
        else (MiniJson.parseOrNull(r.body) as? List<*>)?.let { l -> Result.success(l.mapNotNull(::row)) }
            ?: Result.failure(problem(r))

    /**
     * The op name goes in first and fields are merged after it, so a field named op would replace
     * it. Null field values are passed to MiniJson.write unchanged.
     */
    private suspend fun op(name: String, token: String?, fields: Map<String, Any?> = emptyMap()): OnbReply =
        http.request("POST", BuildConfig.ONBOARD_URL, headers(token), MiniJson.write(mapOf("op" to name) + fields))

    /**
     * Returns the raw body only for a 2xx reply, else null. No token is sent.
     */
    suspend fun appConfigJson(): String? = op("config", null).takeIf { ok(it) }?.body

    suspend fun trialConfig(): TrialTerms? = appConfigJson()?.let { AppConfig.parse(it)?.trial }

    suspend fun signUp(email: String, pw: String, name: String): SignUpResult {
        // Email and name are trimmed, but the password is sent exactly as typed. The name travels
        // in the user metadata as full_name.
        val body = mapOf("email" to email.trim(), "password" to pw, "data" to mapOf("full_name" to name.trim()))
        val r = http.request("POST", "$base/auth/v1/signup", headers(null), MiniJson.write(body))
        if (!ok(r)) return SignUpResult.Failed(problem(r).message.orEmpty())
        val j = MiniJson.obj(r.body)
        // The user object may sit under user or be the reply itself; ifEmpty falls back to the
        // whole reply.
        val user = j.objAt("user").ifEmpty { j }
        val token = j.str("access_token")
        // A blank access token means the account must confirm its email first. Both branches
        // prefer the server's email and otherwise use the trimmed input.
        return if (token.isBlank()) SignUpResult.ConfirmEmail(user.str("email").ifBlank { email.trim() })
        else SignUpResult.SignedIn(OnbSession(token, j.str("refresh_token"), user.str("email").ifBlank { email.trim() }, user.str("id")))
    }

    suspend fun welcomeEmail(email: String, lang: Lang, nocard: Boolean) {
        // The reply is not read, and the call returns nothing either way.
        op("welcome-email", null, mapOf("email" to email, "lang" to langKey(lang), "nocard" to nocard))
    }

    suspend fun recordTerms(token: String, sms: Boolean) {
        op("terms", token, mapOf("sms" to sms))
    }

    suspend fun recordDeclaration(token: String, lang: Lang) {
        op("declaration", token, mapOf("lang" to langKey(lang)))
    }

    /** (user id, email) of the token's account. */
    suspend fun whoAmI(token: String): Result<Pair<String, String>> {
        val r = http.request("GET", "$base/auth/v1/user", headers(token), null)
        val j = MiniJson.obj(r.body)
        // Success needs a 2xx status and a non-blank id; the email may still come back blank.
        return if (ok(r) && j.str("id").isNotBlank()) Result.success(j.str("id") to j.str("email")) else Result.failure(problem(r))
    }

    /**
     * If no row matches, the result is a success holding null. firstOf, by contrast, treats an
     * empty array as a failure.
     */
    suspend fun findClientRow(token: String, userId: String): Result<Map<String, Any>?> =
        rows(http.request("GET", "$base/rest/v1/clients?user_id=eq.$userId&select=*", headers(token), null)).map { it.firstOrNull() }

    /** The first record of a new client row; the caller adds its timezone. */
    fun firstRow(userId: String, email: String, business: String, industry: String, phone: String, website: String, lang: Lang): Map<String, Any?> =
        mapOf(
            "user_id" to userId, "email" to email, "business" to business, "industry" to industry,
            "phone" to phone, "website" to website.ifBlank { null }, "languages" to OnboardingController.languagesColumn(if (lang == Lang.FR) setOf("French") else emptySet()),
        )

    suspend fun insertClientRow(token: String, record: Map<String, Any?>): Result<Map<String, Any>> =
        firstOf(http.request("POST", "$base/rest/v1/clients", headers(token, returnRow), MiniJson.write(record)))

    suspend fun saveClient(token: String, id: String, patch: Map<String, Any?>): Result<Map<String, Any>> =
        firstOf(http.request("PATCH", "$base/rest/v1/clients?id=eq.$id", headers(token, returnRow), MiniJson.write(patch)))

    /**
     * mapCatching turns the thrown problem into a failure, so an empty 2xx array fails with
     * problem's text for that reply.
     */
    private fun firstOf(r: OnbReply) = rows(r).mapCatching { it.firstOrNull() ?: throw problem(r) }

    suspend fun readSite(url: String): SiteRead? {
        // The same url is sent under both the url and website keys.
        val r = op("read-site", null, mapOf("url" to url, "website" to url))
        val j = MiniJson.obj(r.body)
        // An error field in the body gives null even when the status is 2xx.
        if (!ok(r) || j.str("error").isNotBlank()) return null
        return SiteRead(j.str("details"), j.str("hours"), j.str("phone"), j.str("knowledge"))
    }

    suspend fun trialCodeSend(token: String, mobile: String, lang: Lang): TrialReply =
        TrialReply.of(op("trial-code-send", token, mapOf("mobile" to mobile, "lang" to langKey(lang))))

    suspend fun trialCodeVerify(token: String, mobile: String, code: String, lang: Lang): TrialReply =
        TrialReply.of(op("trial-code-verify", token, mapOf("mobile" to mobile, "code" to code, "lang" to langKey(lang))))

    /** Whether the pool still has a trial for this business phone. */
    suspend fun trialPoolCheck(token: String, phone: String, lang: Lang): Boolean =
        TrialReply.of(op("trial-pool-check", token, mapOf("phone" to phone, "lang" to langKey(lang)))).ok

    suspend fun trialStart(token: String, lang: Lang): TrialReply =
        TrialReply.of(op("trial-start", token, mapOf("lang" to langKey(lang))))

    suspend fun trialStatus(token: String): TrialClock? {
        val r = op("trial-status", token)
        val j = MiniJson.obj(r.body)
        // A reply without kind is read as having no trial clock.
        if (!ok(r) || j.str("kind").isBlank()) return null
        // A missing or non-numeric field reads as 0, and toInt truncates fractions, so 2.9 becomes
        // 2.
        fun n(k: String) = (j[k] as? Number)?.toInt() ?: 0
        return TrialClock(j.str("kind"), n("daysLeft"), n("minutesUsed"), n("limit"), j.str("expiresAt"))
    }

    suspend fun trialPoolAssign(token: String, lang: Lang): TrialReply =
        TrialReply.of(op("trial-pool-assign", token, mapOf("lang" to langKey(lang))))

    suspend fun trialPoolScenario(token: String, lang: Lang, scenario: String, carrierId: String?) {
        op("trial-pool-scenario", token, mapOf("lang" to langKey(lang), "scenario" to scenario, "carrier" to carrierId))
    }

    suspend fun scriptDraft(token: String, answers: Map<String, String>, tweak: String?, previous: String?): Result<ScriptDraft> {
        val r = op("script-draft", token, mapOf("answers" to answers, "tweak" to tweak, "previous" to previous))
        val j = MiniJson.obj(r.body)
        // A blank script counts as a failure even on a 2xx reply.
        if (!ok(r) || j.str("script").isBlank()) return Result.failure(problem(r))
        // Only string items are kept from the questions and gaps lists.
        fun texts(k: String) = j.listAt(k).mapNotNull { it as? String }
        return Result.success(ScriptDraft(j.str("greeting"), j.str("script"), texts("questions"), texts("gaps")))
    }

    /** The secure checkout page for [planId] on [cycle]. */
    suspend fun checkout(token: String, planId: String, cycle: Cycle): Result<String> {
        val r = op("checkout", token, mapOf("plan" to planId, "cycle" to cycle.wire))
        val url = MiniJson.obj(r.body).str("url")
        // Needs both a 2xx status and a non-blank url.
        return if (ok(r) && url.isNotBlank()) Result.success(url) else Result.failure(problem(r))
    }
}
