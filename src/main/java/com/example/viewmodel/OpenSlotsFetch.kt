package com.example.viewmodel

import com.example.data.SupabaseApi

/** Fetches the open slots for the given date. */
class OpenSlotsFetch(private val model: AppViewModel, private val date: String) {
    /**
     * Calls SupabaseApi directly rather than model.backend, passing the date string through
     * unchanged.
     */
    suspend operator fun invoke() = SupabaseApi.fetchOpenSlots(model.accessToken, date)
}
