package com.example.onboarding

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/*
 * Plan selection and checkout, the handling of a return from checkout, and the
 * form and language helpers kept in its companion object.
 */
class OnboardingController(api: OnboardingApi = OnboardingApi()) {

    private val api = api
    private var session: OnbSession? = null
    private val scope = CoroutineScope(SupervisorJob())
    private val _state = MutableStateFlow(OnbState())

    fun choosePlan(id: String, open: (String) -> Unit) {
        val s = session ?: return
        // Busy is set before the launch, so a second tap while checkout is pending returns here
        // and never starts a second request.
        if (_state.value.plan.busy) return
        _state.update { it.copy(plan = it.plan.copy(selected = id, busy = true, error = null)) }
        scope.launch {
            // The cycle is read when the coroutine runs, not when the plan was chosen.
            api.checkout(s.accessToken, id, _state.value.plan.cycle)
                .onSuccess { url ->
                    _state.update { it.copy(plan = it.plan.copy(
                        busy = false, opened = true
                    )) }
                    // The scope has no dispatcher, so open runs on Dispatchers.Default.
                    open(url)
                }
                .onFailure { e ->
                    _state.update { it.copy(plan = it.plan.copy(
                        busy = false, error = e.message ?: tx("plan.err")
                    )) }
                }
        }
    }

    /** Back from the checkout page: mirror it for a 1.5s visual checkpoint. */
    fun checkoutReturned() {
        val s = session ?: return
        // Opened is set only after a checkout URL came back, so a return without a checkout does
        // nothing.
        if (!_state.value.plan.opened) return
        scope.launch {
            handleCheckoutReturned(s, this@OnboardingController, mirror = { k, a ->
                _state.update { it.copy(plan = it.plan.copy(mirrorText = k, mirrorSub = a)) }
            }, wait = { kotlinx.coroutines.delay(1500) })
        }
    }

    companion object {
        /** Full form validation; returns the key of the first problem, or null. */
        fun accountProblem(name: String, email: String, pw: String, pw2: String, terms: Boolean): String? = when {
            name.isBlank() -> "err.fullname"
            !OnbData.emailLooksValid(email) -> "err.email"
            pw.length < 8 -> "err.pw_len"
            pw != pw2 -> "err.pw_match"
            !terms -> "err.terms"
            else -> null
        }

        /** The joined "English, ..." column: English first, then the picked rows
         *  in LANGUAGES order. */
        fun languagesColumn(picked: Set<String>): String =
            (listOf("English") + OnbData.LANGUAGES.map { it.row }
                .filter { it in picked }).joinToString(", ")

        fun subscribed(row: Map<String, Any?>): Boolean =
            str(row, "subscription_status") in setOf("trialing", "active", "past_due")

        /**
         * Counts only when no subscription status applies, so past_due still excludes the row.
         */
        fun nocardTrialRow(row: Map<String, Any?>): Boolean =
            str(row, "trial_via") == "chat" &&
                str(row, "trial_status") in setOf("active", "ended") &&
                !subscribed(row)

        /**
         * Trimmed, 1 to 30 characters, starting with a letter: "O'Neil" passes, "-Ann" fails.
         */
        fun nameOk(s: String): Boolean =
            s.trim().matches(Regex("^[\\p{L}][\\p{L} .'-]{0,29}$"))
    }

    data class FwdView(val code: String, val codeIsTemplate: Boolean, val lines: List<String>)
}
