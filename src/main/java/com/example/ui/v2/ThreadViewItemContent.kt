package com.example.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.TextMessage
import com.example.viewmodel.AppUiState

/**
 * Chat bubble for one message of a thread. Outgoing messages are aligned to
 * the end and drawn in the accent colour, incoming ones to the start on a card.
 */
class ThreadViewItemContent(
    private val items: List<TextMessage>,
    private val colors: V2Colors,
    private val uiState: AppUiState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // An out-of-range i throws instead of rendering an empty row.
        val item = items[i]
        // Only the exact string "out" marks an outgoing message; any other value, including other
        // casing, renders as incoming.
        val isOutbound = item.direction == "out"
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = if (isOutbound) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // Clipping comes before the background so the fill follows the 18 dp corners. Outgoing
            // bubbles get a border in their own fill colour, invisible but keeping both kinds the
            // same size.
            Column(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (isOutbound) colors.accent else colors.card)
                    .border(
                        1.dp,
                        if (isOutbound) colors.accent else colors.line,
                        RoundedCornerShape(18.dp),
                    )
                    .padding(12.dp),
            ) {
                Text(
                    text = item.body,
                    color = if (isOutbound) colors.accentInk else colors.ink,
                    fontSize = 16.sp,
                )
                // Times are shown in the business zone held in the UI state, not the device zone.
                Text(
                    text = textTime(item.createdAt, uiState.businessZoneId),
                    color = if (isOutbound) colors.accentInk.copy(alpha = 0.8f) else colors.muted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
