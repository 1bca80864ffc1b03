/*
 * Starts checkout for a plan with the cycle held in the current plan state.
 */
package com.example.viewmodel

import com.example.onboarding.Cycle

suspend fun AppViewModel.choosePlanRequest(token: String, planId: String): Result<String> {
    val cycle: Cycle = _uiState.value.planState.cycle
    return onbApi.checkout(token, planId, cycle)
}
