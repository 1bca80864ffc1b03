package com.example.viewmodel

import com.example.data.SupabaseApi

/** Current account-deletion status from the server. */
private suspend fun AppViewModel.deletionStatus() =
    SupabaseApi.accountDeleteOp(accessToken, "account-delete-status")
