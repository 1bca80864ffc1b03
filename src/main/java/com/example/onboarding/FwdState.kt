/*
 * Immutable settings defaulting to keepNumber true, mode MISSED and null carrierId.
 */
package com.example.onboarding

data class FwdState(
    val keepNumber: Boolean = true,
    val mode: OnbData.FwdMode = OnbData.FwdMode.MISSED,
    val carrierId: String? = null,
)
