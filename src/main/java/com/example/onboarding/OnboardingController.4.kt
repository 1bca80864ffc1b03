package com.example.onboarding

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class OnboardingController(
    private val api: OnboardingApi,
) {

    private val _state = MutableStateFlow(OnbState())
    val state: StateFlow<OnbState> = _state

    private var session: OnbSession? = null

    /**
     * Runs only with a live session; without an access token it returns silently. A row that
     * already holds a no-card trial goes to the refresh branch instead of signup.
     */
    private suspend fun trialSection(cfg: TrialTerms) {
        val token = session?.accessToken ?: return
        val row = _state.value.row
        if (!nocardTrialRow(row)) {
            // Signup runs only when the terms allow a no-card trial, the user is not subscribed
            // and the row has no trial status yet.
            if (cfg.nocard && !subscribed(row) && row("trial_status").isBlank()) {
                // ── capture the mobile ──
                var mobile = ""
                var verified = false
                var retryHint: String? = null
                muse(tx("q.mobile"))
                captureMobile@ while (true) {
                    // Every answer is handled as typed text. A non-typed answer yields empty text
                    // and fails validation below.
                    when (val a = ask(Prompt(placeholder = tx("ph.mobile"),
                        inputHint = retryHint, inputType = "tel"))) {
                        else -> {
                            val raw = (a as? Ans.Typed)?.text.orEmpty()
                            val digits = OnbData.nanp10(raw)
                            // An empty result from nanp10 means the input was rejected. The hint
                            // stays on the next prompt until a send fails or verification is
                            // abandoned.
                            if (digits.isEmpty()) {
                                retryHint = tx("err.mobile_bad")
                                muse(tx("err.mobile_bad"), z = true)
                                continue@captureMobile
                            }
                            mobile = "+1$digits"
                            val sent = working(tx("w.code")) { api.trialCodeSend(token, mobile, lang) }
                            when {
                                // Texting is off here, so the only chip ends the section whatever
                                // is picked.
                                sent.disabled || (sent.ok && sent.json["sent"] == false) -> {
                                    // No texting available → code-free nudge, onward.
                                    muse(tx("code.off"))
                                    ask(Prompt(listOf(Chip("without", tx("c.without"), highlight = true)), false))
                                    return
                                }
                                !sent.ok -> {
                                    muse(sent.message.ifBlank { tx("code.net") }, z = true)
                                    when (ask(Prompt(listOf(
                                        Chip("retry", tx("c.retry"), highlight = true),
                                        Chip("other", tx("c.other_mobile")),
                                        Chip("without", tx("c.without")),
                                    ), false))) {
                                        Ans.Picked("without") -> return
                                        Ans.Picked("other") -> { retryHint = null; muse(tx("q.mobile")); continue@captureMobile }
                                        else -> { retryHint = null; continue@captureMobile }  // retry → ask the mobile again
                                    }
                                }
                                else -> muse(tx("q.code"))   // a code was sent → verify it
                            }
                        }
                    }
                    // ── enter + verify the code ──
                    codeLoop@ while (true) {
                        when (val a = ask(Prompt(
                            acts = listOf(Chip("newcode", tx("c.newcode")), Chip("other", tx("c.other_mobile"))),
                            placeholder = tx("ph.code"), inputType = "tel"))) {
                            // Both picks leave verified false, so the outer loop asks for the
                            // mobile again.
                            Ans.Picked("newcode") -> { muse(tx("w.code")); break@codeLoop }  // back to the mobile prompt
                            Ans.Picked("other") -> { muse(tx("q.mobile")); break@codeLoop }   // back to capture another mobile
                            else -> {
                                val code = ((a as? Ans.Typed)?.text ?: "").filter { it.isDigit() }
                                // Non-digits are stripped first, so "123 456" counts as a valid
                                // six-digit code.
                                if (code.length != 6) { muse(tx("err.code_bad"), z = true); continue@codeLoop }
                                val v = working(tx("saving")) { api.trialCodeVerify(token, mobile, code, lang) }
                                when {
                                    v.ok -> { verified = true; break@codeLoop }
                                    v.disabled -> { muse(tx("code.off")); ask(Prompt(listOf(Chip("without", tx("c.without"), highlight = true)), false)); return }
                                    v.refused in setOf("trial_used", "mobile_used", "already_customer") -> { refused(v.refused, v.message); return }
                                    v.refused == "no_code" || v.refused == "too_many" ->
                                        { muse(v.message.ifBlank { tx("err.code_bad") }, z = true); break@codeLoop /* re-enter mobile */ }
                                    else -> { muse(v.message.ifBlank { if (v.refused == "wrong_code") tx("err.code_bad") else tx("code.net") }, z = true) }
                                }
                            }
                        }
                    }
                    // Only a verified code gets past this point.
                    if (!verified) { retryHint = null; continue@captureMobile }
                    break
                }

                // Pool pre-check before starting the free trial.
                if (!api.trialPoolCheck(token, row("phone"), lang)) {
                    // A failed pool check is shown as an already-used trial.
                    refused("trial_used", ""); return
                }

                // ── start the free trial ──
                startLoop@ while (true) {
                    val s = working(tx("w.trial")) { api.trialStart(token, lang) }
                    when {
                        s.ok -> {
                            // Falls back to the configured minutes when the response has no
                            // numeric limit.
                            val tmin = (objAt(s.json, "trial")["limit"] as? Number)?.toInt() ?: cfg.minutes
                            _state.update { it.copy(trial = TrialClock("active", cfg.days, 0, tmin,
                                str(objAt(s.json, "trial"), "expiresAt"))) }
                            // With trial_status set locally, a later pass fails the blank-status
                            // check at the top and skips signup.
                            _state.update { it.copy(row = it.row + mapOf("trial_status" to "active", "trial_via" to "chat")) }
                            muse(tx("trial.on", "min" to tmin.toString())); numberStep(); muse(tx("num.next"))
                            return
                        }
                        s.disabled -> return
                        s.refused in setOf("trial_used", "already_customer", "mobile_used") -> { refused(s.refused, s.message); return }
                        s.refused == "subscribed" || s.refused == "has_history" -> { muse(s.message, z = true); return }
                        else -> {
                            muse(s.message.ifBlank { tx("trial.err") }, z = true)
                            // A retry sends trialStart again, and a skip leaves without a trial.
                            if (!retryOrSkip()) return
                        }
                    }
                }
            }
        } else {
            // Refresh the trial clock, then resume the number pick for an active trial
            // that has no number yet.
            api.trialStatus(token)?.let { clock -> _state.update { it.copy(trial = clock) } }
            // Uses the row read at entry, before the clock refresh above.
            if (row("assigned_number").isBlank() && str(row, "trial_status") == "active") numberStep()
        }
    }

}
