package com.example.onboarding

/** The signed-in account the onboarding works for. */
data class OnbSession(
    val accessToken: String,
    val refreshToken: String = "",
    val email: String = "",
    val userId: String = "",
)
