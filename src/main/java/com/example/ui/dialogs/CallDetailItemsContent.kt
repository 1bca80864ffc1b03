package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.model.TranscriptMessage
import com.example.ui.theme.AmberLight
import com.example.ui.theme.ObsidianBorderGlow
import com.example.ui.theme.ObsidianCard
import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianCardHover
import com.example.ui.theme.TextPrimary

// Renders one transcript message as a chat bubble: AI messages at the start, others at the end.
public class CallDetailItemsContent(
    private val items: List<*>,
    private val accent: Color
) {
    @Composable
    public operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at index is not a TranscriptMessage.
        val message = items[index] as TranscriptMessage
        // Case-sensitive substring match: any sender containing "(AI)" anywhere counts as AI.
        val isAi = message.sender.contains("(AI)")
        val modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp)
        val align = if (isAi) Alignment.Start else Alignment.End
        Column(modifier = modifier, horizontalAlignment = align) {
            // Header, e.g. sender "Agent (AI)" and timestamp "12:00" give "Agent (AI) · 12:00".
            Text(
                text = message.sender + " · " + message.timestamp,
                color = if (isAi) accent else AmberLight,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(2.dp))
            // The small 2.dp corner is at the bottom of the bubble's own side: bottom-start for
            // AI, bottom-end for others.
            val cornerRadius = RoundedCornerShape(
                topStart = 10.dp,
                topEnd = 10.dp,
                bottomEnd = if (isAi) 10.dp else 2.dp,
                bottomStart = if (isAi) 2.dp else 10.dp
            )
            val bg = if (isAi) ObsidianCard else ObsidianCardHover
            val border = if (isAi) ObsidianBorderGlow else ObsidianCardBorder
            // Clip comes before background so the fill takes the shape. Padding comes last so the
            // text sits inside the border.
            Box(
                modifier = Modifier
                    .clip(cornerRadius)
                    .background(bg)
                    .border(1.dp, border, RoundedCornerShape(10.dp))
                    .padding(10.dp)
            ) {
                Text(
                    text = message.message,
                    color = TextPrimary,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
            }
        }
    }
}
