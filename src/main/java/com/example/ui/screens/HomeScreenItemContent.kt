package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.viewmodel.AppViewModel

class HomeScreenItemContent(
    private val items: List<com.example.model.CallRecord>,
    private val viewModel: AppViewModel
) : @Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val call = items[index]
        // Keyed on viewModel and call, so each action object is reused across recompositions and
        // rebuilt only when either changes.
        val onCall = remember(viewModel, call) { PriorityCallAction(viewModel, call) }
        val onMessage = remember(viewModel, call) { PriorityCallAction2(viewModel, call) }
        val onArchive = remember(viewModel, call) { PriorityCallAction3(viewModel, call) }
        ExecutivePriorityCallCard(call, onCall, onMessage, onArchive)
    }
}
