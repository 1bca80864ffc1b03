/*
 * Applies staged MuseChange entries through the backend's apply call, using a token passed in
 * rather than the model's access token.
 */
package com.example.viewmodel

import com.example.model.MuseChange

class MuseApplyFetch(
    private val model: AppViewModel,
    private val token: String,
    private val said: String,
    private val changes: List<MuseChange>,
) {
    /** Sends the staged changes as field/value pairs. */
    suspend operator fun invoke() = model.backend.askMuseApply(
        token, said, changes.map { it.field to it.value },
    )
}
