/*
 * Account profile with plan usage counters. Every field has a default, so UserProfile() with no
 * arguments gives a placeholder admin profile with zero usage, no active trial and recordings
 * unlocked.
 */
package com.example.model

data class UserProfile(
    val email: String = "admin@mail.example",
    val name: String = "Example Admin",
    val currentLine: String = "",
    val planName: String = "",
    val callsUsed: Int = 0,
    val totalCalls: Int = 0,
    val talkMinutesUsed: Int = 0,
    val isTrialActive: Boolean = false,
    val recordingsLocked: Boolean = false,
    val planFeatures: PlanFeatures = PlanFeatures(false, false, "starter", "")
)
