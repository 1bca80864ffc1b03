package com.example.onboarding

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OnboardingController {

    // ---------------- text fields ----------------

    /** Validates one field and saves it straight to the pending row. */
    fun saveField(key: String, value: String, done: (Boolean) -> Unit) {
        // Without a session, done is never called.
        val s = session ?: return
        val v = value.trim()
        // Per-field validation.
        val err = when (key) {
            "business" -> if (v.isEmpty()) tx("q.name") else null
            "industry" -> null
            "phone" -> if (OnbData.nanp10(v).isEmpty()) tx("err.phone_bad") else null
            "agent_name" -> if (!nameOk(v)) tx("err.agent") else null
            "website" -> if (v.isNotEmpty() && OnbData.normalizeSite(v).isEmpty())
                tx("err.web") else null
            else -> null
        }
        // A failed check saves nothing and calls done(false) at once, without setting busy.
        if (err != null) {
            _state.update { it.copy(error = err) }; done(false); return
        }
        // Free-text industry → canonical name.
        val toSave = when (key) {
            "industry" -> OnbData.typeFromWords(v).ifBlank { "Other" }
            "website" -> OnbData.normalizeSite(v).ifBlank { null }
            "phone" -> OnbData.prettyPhone(v)
            else -> v.ifEmpty { null }
        }
        _state.update { it.copy(error = null, busy = true) }
        scope.launch {
            api.saveClient(s.accessToken, str(_state.value.row, "id"),
                mapOf(key to toSave))
                .onSuccess { patch -> _state.update { it.copy(row = it.row + patch, busy = false) } }
                .onFailure { e -> _state.update { it.copy(error = e.message, busy = false) } }
                .also { done(it.isSuccess) }
        }
    }

    // ---------------- forwarding ----------------

    fun setKeepNumber(keep: Boolean) = _state.update {
        it.copy(fwd = it.fwd.copy(keepNumber = keep))
    }

    fun setFwdMode(m: OnbData.FwdMode) = _state.update {
        it.copy(fwd = it.fwd.copy(mode = m))
    }

    fun setCarrier(id: String) = _state.update {
        it.copy(fwd = it.fwd.copy(carrierId = id))
    }

    /** Her assigned number from the pending row. */
    fun herNumber(): String = str(_state.value.row, "assigned_number")

    /** The forwarding steps for the picked carrier + mode, with the dial code
     *  for CODES carriers (a template with a placeholder when no code can be
     *  built for her number). Null when no carrier is picked or it is unknown. */
    fun fwdView(): FwdView? {
        val f = _state.value.fwd
        val car = OnbData.carrier(f.carrierId ?: return null) ?: return null
        val her = herNumber()
        val steps = mutableListOf<String>()
        when (car.kind) {
            OnbData.FwdKind.NONE -> {
                // not forwardable
                steps += tx("fwd.unavailable", "carrier" to car.name)
                // Returns before the verify step is added, since there is nothing to switch off.
                return FwdView("", false, steps)
            }
            OnbData.FwdKind.VOIP -> steps += tx("fwd.voip")
            OnbData.FwdKind.MENU -> steps += tx("fwd.menu_only", "carrier" to car.name)
            OnbData.FwdKind.CODES -> {
                when {
                    // Missed-call mode on a carrier with no missed-call code falls back to the
                    // all-calls code, or to the all-calls template with a placeholder when no code
                    // can be built.
                    f.mode == OnbData.FwdMode.MISSED && car.missed.isEmpty() ->
                        steps += tx("fwd.landline_missed", "code" to
                            OnbData.fwdCodeFor(car, OnbData.FwdMode.ALL, her).ifBlank {
                                car.all.replace("<N>", "[" + tx("fwd.her_number") + "]")
                            })
                    f.mode == OnbData.FwdMode.MISSED && car.vm ->
                        steps += tx("fwd.vm_block")
                    f.mode == OnbData.FwdMode.MISSED ->
                        steps += tx("fwd.vm_general")
                    else -> Unit
                }
                steps += tx("fwd.off_this", "code" to OnbData.fwdOffCode(car, f.mode))
                val other = OnbData.fwdOtherOffCode(car, f.mode)
                // The other mode's off code is listed only when it exists and differs from this
                // mode's, so the same code never appears twice.
                if (other.isNotEmpty() && other != OnbData.fwdOffCode(car, f.mode)) {
                    steps += tx("fwd.off_other", "code" to other)
                }
                if (car.check.isNotEmpty()) {
                    steps += tx("fwd.check", "code" to car.check)
                }
            }
        }
        steps += tx("fwd.verify_off")
        // Only CODES carriers get a dial code; VOIP and MENU return an empty code, unflagged, with
        // just their steps.
        if (car.kind != OnbData.FwdKind.CODES) return FwdView("", false, steps)
        val code = OnbData.fwdCodeFor(car, f.mode, her)
        // Without a ready code, fall back to the template with a placeholder
        // for her number, flagged for verification.
        return if (code.isNotEmpty()) {
            FwdView(code, false, steps)
        } else {
            FwdView(
                OnbData.fwdTemplate(car, f.mode).replace("<N>", "[" + tx("fwd.her_number") + "]"),
                true, steps,
            )
        }
    }

    /** Leaves the forwarding screen: a no-card trial row starts the trial
     *  pool scenario and goes on to the plan chooser; otherwise onboarding
     *  is done. */
    fun finishForwarding() {
        val s = session
        val f = _state.value.fwd
        val noCard = nocardTrialRow(_state.value.row)
        // The screen still moves to PLAN for a no-card row without a session; only the scenario
        // call is skipped, and its result is never read.
        if (s != null && noCard) {
            scope.launch {
                api.trialPoolScenario(
                    s.accessToken, getLang(),
                    when {
                        // Not keeping the number means "direct" whatever the forwarding mode.
                        !f.keepNumber -> "direct"
                        f.mode == OnbData.FwdMode.ALL -> "all"
                        else -> "missed"
                    },
                    f.carrierId,
                )
            }
        }
        _state.update { it.copy(
            screen = if (noCard) OnbScreen.PLAN else OnbScreen.DONE) }
    }

    /** Picks the billing cycle. */
    fun setCycle(c: Cycle) {
        _state.update { it.copy(plan = it.plan.copy(cycle = c, error = null)) }
    }

    /** Plan screen "decide later": skip payment and finish. */
    fun planLater() {
        _state.update { it.copy(screen = OnbScreen.DONE) }
    }

    /** Continue with the picked plan and finish. */
    fun planContinue() {
        _state.update { it.copy(screen = OnbScreen.DONE) }
    }

}
