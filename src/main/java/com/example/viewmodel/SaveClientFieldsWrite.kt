package com.example.viewmodel

import org.json.JSONObject

/**
 * The write leg of [saveClientFields]: a REST patch when [viaRest], otherwise
 * the update call.
 */
internal suspend fun AppViewModel.saveClientFieldsWrite(viaRest: Boolean, patch: JSONObject, rowId: String): Result<Int> =
    if (viaRest) backend.patchClient(accessToken, patch, rowId)
    else backend.updateClient(accessToken, patch, rowId)
