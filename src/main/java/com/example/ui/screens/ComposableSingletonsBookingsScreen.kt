package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.ui.components.BodyText
import com.example.ui.components.PanelCard
import com.example.ui.components.SectionLabel
import com.example.ui.theme.AmberCore

/**
 * Built once as a top-level val, so every lazy item call reuses this same lambda. The card tint is
 * AmberCore at half alpha, and the label uses full AmberCore.
 */
internal val previewBannerItem: @Composable LazyItemScope.() -> Unit = {
    PanelCard(
        tint = AmberCore.copy(alpha = 0.5f),
        content = {
            Text(
                text = "PREVIEW · SAMPLE DATA",
                color = AmberCore,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            BodyText("These bookings are made up so you can look around. Sign in to see your own diary.")
        },
    )
}


/**
 * The tag string is how UI tests can find this card. Any lookup by "bookings_loading" must change
 * with it.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    PanelCard(
        modifier = Modifier.testTag("bookings_loading"),
        content = { BodyText("Reading your bookings…") },
    )
}


internal val comingUpHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Coming up")
}


/**
 * Tagged "bookings_empty", just as the loading card is tagged.
 */
internal val emptyItem: @Composable LazyItemScope.() -> Unit = {
    PanelCard(
        modifier = Modifier.testTag("bookings_empty"),
        content = {
            BodyText(
                "Nothing booked yet. Bookings your receptionist takes on the phone " +
                    "land here on their own.",
            )
        },
    )
}


internal val pastHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Been and gone")
}


internal val cancelledHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Cancelled")
}
