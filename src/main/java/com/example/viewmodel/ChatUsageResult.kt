package com.example.viewmodel

import com.example.data.SupabaseApi
import com.example.model.ChatUsage

/** Chat usage for this client. */
internal suspend fun AppViewModel.chatUsageResult(): Result<ChatUsage> =
    SupabaseApi.fetchChatUsage(accessToken, clientRowId)
