package com.example.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.NavigationTab

// Segmented switch between the Calls and Web leads tabs; the Web leads label
// shows the unseen count when it is positive.
@Composable
private fun CallsLeadsSwitch(
    activeTab: NavigationTab,
    webLeadUnseen: Int,
    onTabChange: (NavigationTab) -> Unit
) {
    val v2 = com.example.ui.v2.v2
    // Modifier order matters: the outer background and padding paint the strip around the pill,
    // then clip, fill and border shape the pill, and the final 4dp pads the segments inside it.
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .background(v2.bg)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(v2.card2)
            .border(1.dp, v2.line, RoundedCornerShape(14.dp))
            .padding(4.dp)
    ) {
        listOf(
            NavigationTab.CALLS to "Calls",
            NavigationTab.LEADS to if (webLeadUnseen > 0) "Web leads · $webLeadUnseen" else "Web leads"
        ).forEach { item: Pair<NavigationTab, String> ->
            val (tab: NavigationTab, label: String) = item
            val selected = activeTab == tab
            // Keyed on onTabChange and tab so the same click lambda is reused across
            // recompositions, and is only rebuilt when the callback or tab changes.
            val onSelect = remember(onTabChange, tab) { { onTabChange(tab) } }

            // Each segment gets equal width. The test tag depends on the tab, not the label, so it
            // stays the same when the unseen count changes.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (selected) v2.accent else Color.Transparent)
                    .clickable(onClick = onSelect)
                    .testTag(if (tab == NavigationTab.CALLS) "calls_filter_calls" else "calls_filter_web_leads")
            ) {
                Text(
                    text = label,
                    fontSize = 15.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    color = if (selected) v2.accentInk else v2.ink2
                )
            }
        }
    }
}
