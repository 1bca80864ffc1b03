package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.viewmodel.AppViewModel

/** One chip row. The click handler is remembered and only recreated when the view model, the chip text or the item scope changes. */
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.MuseItemContent(
    items: List<String>,
    viewModel: AppViewModel,
    focus: androidx.compose.ui.focus.FocusRequester,
    index: Int,
) {
    val chip = items[index]
    // focus is not a remember key, so a new requester keeps the old handler until another key
    // changes.
    val prompt = remember(viewModel, chip, this) { MuseChipClick(viewModel, chip, this, focus) }
    Chip(chip, prompt)
}
