/*
 * Trial state whose ended and active flags hold only when kind equals that exact string.
 */
package com.example.onboarding

data class TrialClock(
    val kind: String,
    val daysLeft: Int,
    val minutesUsed: Int,
    val limit: Int,
    val expiresAt: String,
) {
    val ended get() = kind == "ended"
    val active get() = kind == "active"
}
