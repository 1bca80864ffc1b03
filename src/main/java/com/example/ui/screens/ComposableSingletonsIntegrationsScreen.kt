package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.components.BodyText
import com.example.ui.components.PanelCard
import com.example.ui.components.ScreenHeader
import com.example.ui.theme.AmberCore
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextSecondary

// Non-capturing content lambdas used by IntegrationsScreen, held once as singletons.

val headerLambda: @Composable LazyItemScope.() -> Unit = {
    ScreenHeader(
        "Integrations",
        "Google Calendar, your webhook, and the feed that puts your bookings in any calendar app.",
    )
}

/**
 * Uses AmberCore so the label matches the half-transparent amber border that previewPanelLambda
 * draws around it.
 */
val previewLabelLambda: @Composable ColumnScope.() -> Unit = {
    Text(
        "PREVIEW · SAMPLE DATA",
        color = AmberCore,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
    )
    BodyText("Nothing is connected in the preview. Sign in to connect your own calendar and webhook.")
}

/**
 * Must stay below previewLabelLambda. Top-level vals initialize in file order, so referencing one
 * declared further down would read null here.
 */
val previewPanelLambda: @Composable LazyItemScope.() -> Unit = {
    PanelCard(borderColor = AmberCore.copy(alpha = 0.5f), content = previewLabelLambda)
}

val loadingBodyLambda: @Composable ColumnScope.() -> Unit = {
    BodyText("Reading your business settings…")
}

/**
 * The same ordering rule applies to loadingBodyLambda. The test tag is the key for finding this
 * panel by tag, so renaming it breaks those lookups.
 */
val loadingPanelLambda: @Composable LazyItemScope.() -> Unit = {
    PanelCard(modifier = Modifier.testTag("integrations_loading"), content = loadingBodyLambda)
}

val disconnectConfirmLambda: @Composable RowScope.() -> Unit = {
    Text("Yes, disconnect", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

val keepItLambda: @Composable RowScope.() -> Unit = {
    Text("Keep it", color = TextSecondary, fontSize = 12.sp)
}

val disconnectTitleLambda: @Composable () -> Unit = {
    Text("Disconnect Google Calendar?", fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

val disconnectBodyLambda: @Composable () -> Unit = {
    Text(
        "Bookings stay in this app, but stop landing on your calendar, and the line stops reading your busy times.",
        fontSize = 13.sp,
    )
}

val webhookLabelLambda: @Composable () -> Unit = { Text("Webhook URL", fontSize = 11.sp) }

val webhookUrlLambda: @Composable () -> Unit = {
    Text("https://hooks.zapier.com/…", color = TextMuted, fontSize = 12.sp)
}
