package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneInTalk
import androidx.compose.material.icons.filled.RingVolume
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.AmberCore
import com.example.ui.theme.AmberLight
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.SapphireAura
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary

/** Sample-data banner shown in preview mode. */
internal val lambda4642555App: @Composable LazyItemScope.() -> Unit = {
    val shape = RoundedCornerShape(12.dp)
    val colors = CardDefaults.cardColors(containerColor = ObsidianCard)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, AmberCore.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .testTag("preview_mode_banner"),
        shape = shape,
        colors = colors,
        content = lambda2044858825App
    )
}

/** Free-trial card shown in preview mode. */
internal val lambda1862166741App: @Composable LazyItemScope.() -> Unit = {
    val shape = RoundedCornerShape(16.dp)
    val colors = CardDefaults.cardColors(containerColor = ObsidianCard)
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, ObsidianBorderGlow, RoundedCornerShape(16.dp))
            .testTag("preview_trial_card"),
        shape = shape,
        colors = colors,
        content = lambdaNeg540832605App
    )
}

/**
 * Body of the preview banner card; the 2dp spacing keeps the label and the explanation visually
 * grouped.
 */
internal val lambda2044858825App: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Text(
            text = "PREVIEW · SAMPLE DATA",
            color = AmberCore,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp
        )
        Text(
            text = "These callers, appointments and numbers are made up so you can look around. Sign in to see your own line.",
            color = TextSecondary,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}

internal val lambda1901481799App: @Composable RowScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no tint, the icon takes the content color of whatever slot hosts this row, the same
        // as the text next to it.
        Icon(
            imageVector = Icons.Default.PhoneInTalk,
            contentDescription = "Test Call",
            modifier = Modifier.size(16.dp)
        )
        Text(
            text = "Live Test",
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp
        )
    }
}

internal val lambda554413580App: @Composable RowScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only the icon is tinted AmberLight; the text beside it has no color and keeps the
        // surrounding content color.
        Icon(
            imageVector = Icons.Default.RingVolume,
            contentDescription = "Simulate Call",
            modifier = Modifier.size(16.dp),
            tint = AmberLight
        )
        Text(
            text = "Simulate Call",
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp
        )
    }
}

/**
 * Body of the free-trial card; it is padded more (16dp) than the banner body (12dp), matching its
 * larger corner radius.
 */
internal val lambdaNeg540832605App: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "Free trial",
            color = TextPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        // The test tag sits on this text, separate from the card's own tag, so lookups can reach
        // the trial wording directly; renaming either tag breaks lookups by the old name.
        Text(
            text = "Start your 7-day free trial on signup.example and your receptionist begins answering. Nothing is charged today, and you can cancel any time. Plans are managed on signup.example.",
            color = TextSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            modifier = Modifier.testTag("preview_trial_line")
        )
    }
}

/**
 * No color is set, so the label follows the enclosing slot's content color.
 */
internal val lambdaNeg1034027706App: @Composable RowScope.() -> Unit = {
    Text(
        text = "Plan & billing",
        fontWeight = FontWeight.Bold,
        fontSize = 13.sp
    )
}

/**
 * Section header for the urgent queue: a fixed label followed by a divider filling the rest of the
 * row.
 */
internal val lambdaNeg1489600707App: @Composable LazyItemScope.() -> Unit = {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "CALL BACK FIRST · URGENT QUEUE",
            color = SapphireAura,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp
        )
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the divider only the width left over after the label and the 8dp
        // spacer, so the label never shrinks and the line stretches to the row's end.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            color = ObsidianCardBorder
        )
    }
}
