package com.example.ui.screens

import com.example.viewmodel.AppViewModel

/** Clicking a chip types its text into the input, then refocuses the input. */
internal class MuseChipClick(
    private val viewModel: AppViewModel,
    private val chip: String,
    private val scope: androidx.compose.foundation.lazy.LazyItemScope,
    private val focus: androidx.compose.ui.focus.FocusRequester,
) : () -> Unit {
    override fun invoke() {
        viewModel.museTyped(chip)
        // Throws when the requester has no attached focus target; the typed text still stands.
        runCatching { focus.requestFocus() }
    }
}
