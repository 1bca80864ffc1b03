package com.example.viewmodel

/** Re-reads the client's text messages. */
class TextsRefetch(private val model: AppViewModel) {
    /**
     * Same request as TextsFetch; the current token and row id are read again.
     */
    suspend operator fun invoke() = model.backend.fetchMessages(model.accessToken, model.clientRowId)
}
