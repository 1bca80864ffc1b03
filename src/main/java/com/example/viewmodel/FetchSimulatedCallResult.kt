/*
 * Fetches a simulated call through SupabaseApi, passing the view model's current access token.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi

internal suspend fun AppViewModel.fetchSimulatedCallResult(): Result<SupabaseApi.SimulatedCall> =
    SupabaseApi.fetchSimulatedCall(accessToken)
