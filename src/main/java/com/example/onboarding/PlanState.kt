package com.example.onboarding

/**
 * Defaults start on the monthly cycle, not busy, with no error set.
 */
data class PlanState(
    val cycle: Cycle = Cycle.MONTHLY,
    val chosen: String = "",
    val busy: Boolean = false,
    val error: String? = null,
    val opened: Boolean = false,
    val paidPlan: String = "",
    /** The checkout notice shown on return from the checkout page, and its second line. */
    val mirrorText: String = "",
    val mirrorSub: String = "",
)
