/*
 * Fetches calls from the model's backend using the model's access token, with no client row id.
 */
package com.example.viewmodel

class CallsFetch(private val model: AppViewModel) {
    suspend operator fun invoke() = model.backend.fetchCalls(model.accessToken)
}
