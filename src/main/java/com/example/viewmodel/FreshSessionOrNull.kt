package com.example.viewmodel

import com.example.data.SupabaseApi

/**
 * A fresh session minted from a held refresh token, or `null` if the refresh
 * failed.
 */
private suspend fun freshSessionOrNull(rt: String): SupabaseApi.Session? {
    // Any refresh failure becomes null, and the failure's cause is discarded.
    return SupabaseApi.refresh(rt).getOrNull()
}
