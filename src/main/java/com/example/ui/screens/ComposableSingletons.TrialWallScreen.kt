package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/**
 * Each button content here reads no state, so it is built once and shared by every recomposition
 * instead of being reallocated.
 */
object `ComposableSingletons$TrialWallScreenKt` {

    // Content of the "Email support" outlined button
    internal val `lambda$1391548409`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1391548409,
        tracked = false,
        block = @Composable fun RowScope.() {
            // tracked is false because this text reads no state that could invalidate it.
            Text(
                text = "Email support",
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = TextPrimary
            )
        }
    ) as @Composable RowScope.() -> Unit

    // Content of the "Sign out" text button
    internal val `lambda$_2026874428`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -2026874428,
        tracked = false,
        block = @Composable fun RowScope.() {
            // Smaller than the support label and in the secondary colour, without bold.
            Text(
                text = "Sign out",
                fontSize = 14.sp,
                color = TextSecondary
            )
        }
    ) as @Composable RowScope.() -> Unit
}
