package com.example.onboarding

/** What the onboarding asks of the device: dial or copy a forwarding code, open the terms or a page. */
class OnbPlatform(
    val iosDialer: Boolean,
    val dial: (String) -> Unit,
    val copyCode: (String) -> Unit,
    val openTerms: () -> Unit,
    val openUrl: (String) -> Unit,
)
