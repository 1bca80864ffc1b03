package com.example.viewmodel

import com.example.data.SupabaseApi

/** Refreshes the session with the given refresh token; null if the refresh fails. */
class FreshSessionFetch(private val rt: String) {
    /**
     * getOrNull drops the failure cause, so callers see only null.
     */
    suspend operator fun invoke() = SupabaseApi.refresh(rt).getOrNull()
}
