package com.example.viewmodel

/** Fetches the leads that belong to the current client row. */
class LeadsFetch(private val model: AppViewModel) {
    /**
     * The token and row id are read when invoked, not when constructed.
     */
    suspend operator fun invoke() = model.backend.fetchLeads(model.accessToken, model.clientRowId)
}
