package com.example.viewmodel

import com.example.data.SupabaseApi

/** The network leg of [AppViewModel.resumeSession]. */
internal suspend fun refreshSessionRequest(rt: String): Result<SupabaseApi.Session> =
    SupabaseApi.refresh(rt)
