package com.example.viewmodel

import com.example.data.SupabaseApi

/** Current account-deletion status from the server. */
internal suspend fun AppViewModel.deletionStatus() =
    SupabaseApi.accountDeleteOp(accessToken, "account-delete-status")
