/*
 * Repeats the client update with the same patch and row id, built the same way as
 * PersistPatchFetch.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

import org.json.JSONObject

/** Sends the client PATCH again. */
class PersistRetryFetch(
    private val model: AppViewModel,
    private val patch: JSONObject,
    private val rowId: String,
) {
    /**
     * The access token is read at call time, so a retry uses whatever token the model holds by
     * then.
     */
    suspend operator fun invoke() = SupabaseApi.updateClient(model.accessToken, patch, rowId)
}
