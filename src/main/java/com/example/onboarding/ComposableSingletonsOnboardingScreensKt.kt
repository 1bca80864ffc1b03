package com.example.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object `ComposableSingletons$OnboardingScreensKt` {
    /**
     * Kept in an object, so the same lambda instance is built once and reused.
     */
    internal val `lambda$178883236`: @Composable RowScope.() -> Unit = {
        // ‹ carat mince
        Text(
            text = "‹",
            color = OnbColors.ink,
            fontSize = 26.sp,
        )
    }
}
