package com.example.ui.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.viewmodel.AppViewModel

private class HomeChipItemContent(private val items: List<Any?>, private val c: V2Colors, private val viewModel: AppViewModel) :
    @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every chip item must be a String; any other element throws here.
        val s = items[index] as String
        // Reuses the click action across recompositions and rebuilds it only when viewModel or s
        // changes.
        val onClick = remember(viewModel, s) { AskMuseChipAction(viewModel, s) }
        Box(
            modifier = Modifier
                .heightIn(min = 48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(c.accentSoft)
                .clickable(onClick = onClick)
                .padding(horizontal = 16.dp)
                .testTag("home_chip_$s"),
            contentAlignment = Alignment.Center,
        ) {
            Text(s, color = c.accentSoftInk, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}
