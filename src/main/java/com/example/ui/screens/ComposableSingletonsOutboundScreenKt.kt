package com.example.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.components.BodyText
import com.example.ui.components.CardTitleRow
import com.example.ui.components.PanelCard
import com.example.ui.components.PillTone
import com.example.ui.components.ScreenHeader
import com.example.ui.theme.AmberCore
import com.example.ui.theme.TextMuted

/**
 * Each lambda is built once, when this object is first used, and then shared, so every caller
 * passes the same instance instead of a new one per call.
 */
internal object `ComposableSingletons$OutboundScreenKt` {

    internal val `lambda$1315532758`: @Composable LazyItemScope.() -> Unit = {
        ScreenHeader(
            "Callbacks",
            "Somebody rang you, you missed it or the line dropped, and they never booked. Your receptionist rings them back, says who she is and why, and offers them a time."
        )
    }

    // Content of the preview banner shown while no real line is connected.
    internal val `lambda$464616581`: @Composable ColumnScope.() -> Unit = {
        Text(
            "PREVIEW \u00b7 SAMPLE DATA",
            color = AmberCore,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.0.sp
        )
        BodyText("Nothing here is your line. Sign in to set up your own callbacks.")
    }

    /**
     * Wraps the banner content in a card outlined in the banner's own amber at 50% alpha, so the
     * outline follows the label colour.
     */
    internal val `lambda$-606656677`: @Composable LazyItemScope.() -> Unit = {
        PanelCard(
            borderColor = AmberCore.copy(alpha = 0.5f),
            content = `lambda$464616581`
        )
    }

    internal val `lambda$-1900451858`: @Composable ColumnScope.() -> Unit = {
        BodyText("Reading your business settings\u2026")
    }

    /**
     * Tests can find the loading card by the "outbound_loading" tag, so renaming it breaks any
     * lookup by that string.
     */
    internal val `lambda$-601901756`: @Composable LazyItemScope.() -> Unit = {
        PanelCard(Modifier.testTag("outbound_loading"), content = `lambda$-1900451858`)
    }

    /**
     * This copy only describes the calling rules to the user. Nothing here applies them.
     */
    internal val `lambda$-1872038429`: @Composable ColumnScope.() -> Unit = {
        CardTitleRow("Who is never called", null, PillTone.NEUTRAL)
        BodyText("Anyone who asks not to be, permanently and from that moment. Anyone who has already booked. Anyone whose number we only guessed at. Nobody outside 9am\u20139pm in their own local time, and nobody more often than the weekly cap allows.")
    }

    internal val `lambda$1312544441`: @Composable LazyItemScope.() -> Unit = {
        PanelCard(content = `lambda$-1872038429`)
    }

    internal val `lambda$-1153652454`: @Composable () -> Unit = {
        Text("Public contact for outbound calls", fontSize = 11.sp)
    }

    /**
     * Muted colour at 12sp keeps this sample text apart from the plain 11sp label above.
     */
    internal val `lambda$869847097`: @Composable () -> Unit = {
        Text(
            "contact@company.example \u2014 or a mailing address",
            color = TextMuted,
            fontSize = 12.sp
        )
    }

    internal val `lambda$1342872356`: @Composable () -> Unit = {
        Text(
            "I saw we missed your call earlier \u2014 I can get you booked in now if you like. What day suits you?",
            color = TextMuted,
            fontSize = 12.sp
        )
    }
}
