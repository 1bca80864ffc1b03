package com.example.ui.v2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.example.model.NeedsYouItem
import com.example.viewmodel.AppUiState
import com.example.viewmodel.AppViewModel
import java.time.ZoneId

/**
 * Draws the row at index of items, so index must be within items.
 */
private class NeedsYouItemContent(
    private val items: List<NeedsYouItem>,
    private val uiState: AppUiState,
    private val viewModel: AppViewModel,
    private val zone: ZoneId,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Only Call rows read recordingsLocked from uiState, and only Text rows receive zone.
        when (val item = items[index]) {
            is NeedsYouItem.Call -> NeedsCallCard(
                item.call,
                uiState.userProfile.recordingsLocked,
                viewModel,
            )
            is NeedsYouItem.Text -> NeedsTextCard(item.thread, zone, viewModel)
        }
    }
}
