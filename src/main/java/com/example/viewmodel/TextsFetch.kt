package com.example.viewmodel

/** Fetches the text messages that belong to the current client row. */
class TextsFetch(private val model: AppViewModel) {
    /**
     * The token and row id are read on each call, not captured earlier.
     */
    suspend operator fun invoke() = model.backend.fetchMessages(model.accessToken, model.clientRowId)
}
