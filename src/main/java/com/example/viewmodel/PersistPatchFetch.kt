/*
 * Sends one client PATCH through SupabaseApi.updateClient for a single row id.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

import org.json.JSONObject

/** One PATCH, one id. */
class PersistPatchFetch(
    private val model: AppViewModel,
    private val patch: JSONObject,
    private val rowId: String,
) {
    /**
     * model.accessToken is read when invoked, not at construction, so a token refreshed in between
     * is the one sent.
     */
    suspend operator fun invoke() = SupabaseApi.updateClient(model.accessToken, patch, rowId)
}
