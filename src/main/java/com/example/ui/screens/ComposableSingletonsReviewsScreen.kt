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

// Static composable content shared by the reviews screen.
internal object `ComposableSingletons$ReviewsScreenKt` {
    /**
     * Held as one object-level value, so every use passes the same lambda instance rather than a
     * new one.
     */
    internal val `lambda$225322718`: @Composable LazyItemScope.() -> Unit = @Composable {
      ScreenHeader(
        headline = "Review Requests",
        subtitle = "One text to your customer after the job, asking for a review, with your own review link in it. Sent once, never twice, and never to somebody who cancelled."
      )
    }

    // Sample-data banner shown inside the amber preview card.
    internal val `lambda$291476301`: @Composable ColumnScope.() -> Unit = @Composable {
      Text(
        text = "PREVIEW · SAMPLE DATA",
        color = AmberCore,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.0.sp
      )
      BodyText(
        text = "Nothing here is your business. Sign in to set up your own review requests."
      )
    }

    /**
     * Object properties initialise in declaration order, so the banner content above must stay
     * declared before this card. Moved below, it would still be null when this line runs.
     */
    internal val `lambda$-545391709`: @Composable LazyItemScope.() -> Unit = @Composable {
      PanelCard(
        variant = AmberCore.copy(alpha = 0.5f),
        content = `lambda$291476301`
      )
    }

    internal val `lambda$-1190312714`: @Composable ColumnScope.() -> Unit = @Composable {
      BodyText(
        text = "Reading your business settings…"
      )
    }

    /**
     * Same ordering rule: the loading text lambda must be declared above this card.
     */
    internal val `lambda$2033381324`: @Composable LazyItemScope.() -> Unit = @Composable {
      // Tests or tooling that find the loading card by this tag stop matching if the string
      // changes.
      PanelCard(
        modifier = Modifier.testTag("reviews_loading"),
        content = `lambda$-1190312714`
      )
    }

    internal val `lambda$-69555537`: @Composable ColumnScope.() -> Unit = @Composable {
      CardTitleRow(
        title = "Why it is worth doing",
        trailing = null,
        trailingTone = PillTone.NEUTRAL
      )
      BodyText(
        text = "Reviews are how a local business gets found. A trade with " +
            "forty reviews appears above one with four, and asking the same " +
            "day is when people actually write them. The reason it does not " +
            "happen is that nobody remembers to ask — which is the entire " +
            "job this does."
      )
    }

    /**
     * Same ordering rule: the "Why it is worth doing" content must stay declared above.
     */
    internal val `lambda$-2064004859`: @Composable LazyItemScope.() -> Unit = @Composable {
      PanelCard(
        content = `lambda$-69555537`
      )
    }

    internal val `lambda$-73156338`: @Composable () -> Unit = @Composable {
      Text(
        text = "https://g.page/r/...",
        color = TextMuted,
        fontSize = 12.sp
      )
    }
}
