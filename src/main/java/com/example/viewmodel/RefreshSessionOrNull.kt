package com.example.viewmodel

import com.example.data.SupabaseApi

/** Exchanges the refresh token for a fresh session; null if the refresh failed. */
private suspend fun refreshSessionOrNull(rt: String): SupabaseApi.Session? =
    SupabaseApi.refresh(rt).getOrNull()
