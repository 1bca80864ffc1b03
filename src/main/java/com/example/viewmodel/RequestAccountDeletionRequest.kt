/*
 * Sends the account-delete-request operation with the trimmed typed text and accessToken.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.requestAccountDeletionRequest(typed: String): Pair<Int, String> =
    SupabaseApi.accountDeleteOp(accessToken, "account-delete-request", typed.trim())
