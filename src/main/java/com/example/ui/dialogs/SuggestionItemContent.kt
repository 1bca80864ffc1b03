package com.example.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.ObsidianCardBorder
import com.example.ui.theme.ObsidianSurface
import com.example.ui.theme.TextSecondary

// One clickable chip per suggestion; clicking sends the suggestion text as a message.
internal fun LazyListScope.SuggestionItemContent(
    items: List<String>,
    onSendMessage: (String) -> Unit
) {
    // No key is given, so rows are keyed by position and duplicate strings are allowed; an empty
    // list adds nothing.
    items(items) { s ->
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(ObsidianSurface)
                .border(1.dp, ObsidianCardBorder, RoundedCornerShape(8.dp))
                .clickable { onSendMessage(s) }
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // Long suggestions are cut to one line, but the click still sends the full string.
            Text(
                text = s,
                color = TextSecondary,
                fontSize = 11.sp,
                maxLines = 1
            )
        }
    }
}
