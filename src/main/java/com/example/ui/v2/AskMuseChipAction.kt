package com.example.ui.v2

import com.example.viewmodel.AppViewModel

/**
 * Bound to one chip's text; every call passes that same text to askMuseFromHome.
 */
internal class AskMuseChipAction(private val viewModel: AppViewModel, private val chip: String) :
    () -> Unit {
    override fun invoke() { viewModel.askMuseFromHome(chip) }
}
