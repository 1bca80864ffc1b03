package com.example.onboarding

import kotlinx.coroutines.flow.update

/**
 * Re-reads the client row after returning from checkout, merges it into the
 * state and, when the row shows a subscription, stores the row's plan.
 */
suspend fun OnboardingController.checkoutReturned(session: OnbSession) {
    // A blank session id falls back to whoAmI; a failed lookup ends the call.
    val uid = session.userId.ifBlank {
        api.whoAmI(session.accessToken).getOrNull()?.first ?: ""
    }
    if (uid.isBlank()) return
    val row = api.findClientRow(session.accessToken, uid).getOrNull() ?: return
    // Fetched keys override; other existing keys survive.
    _state.update { it.copy(row = it.row + row) }
    if (OnboardingController.subscribed(row)) {
        _state.update { s -> s.copy(plan = s.plan.copy(busy = false, plan = row.str("plan"))) }
    }
}
