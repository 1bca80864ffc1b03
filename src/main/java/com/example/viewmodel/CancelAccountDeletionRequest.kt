/*
 * Asks SupabaseApi to cancel a pending account deletion with the access token.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

suspend fun AppViewModel.cancelAccountDeletionRequest(): kotlin.Pair<Int, String> {
    return SupabaseApi.accountDeleteOp(accessToken, "account-delete-cancel")
}
