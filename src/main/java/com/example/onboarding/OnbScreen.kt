package com.example.onboarding

/** The onboarding screens, in the order a new account meets them. */
enum class OnbScreen { WELCOME, CREATE_ACCOUNT, CHECK_EMAIL, CHAT, REVIEW, FORWARDING, PLAN, DONE }
