package com.example.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextSecondary

/**
 * Held to one line with an ellipsis, so the hint never wraps in a narrow search field.
 */
internal val searchPlaceholder: @Composable () -> Unit = {
    Text(
        "Search name, number, or keyword",
        color = TextMuted,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}


/**
 * Accessibility services read the contentDescription aloud for this icon.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Search,
        contentDescription = "Search",
        tint = TextSecondary,
        modifier = Modifier.size(20.dp),
    )
}


/**
 * At 18dp, this is a little smaller than the 20dp search icon.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Clear",
        tint = TextSecondary,
        modifier = Modifier.size(18.dp),
    )
}
