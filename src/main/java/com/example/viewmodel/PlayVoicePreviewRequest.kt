/*
 * Fetches voice preview audio bytes from SupabaseApi with the view model's accessToken.
 */
package com.example.viewmodel

import com.example.data.SupabaseApi
import com.example.model.AgentSettings

/**
 * Of settings, only voiceTuning.speed is passed along.
 */
internal suspend fun AppViewModel.playVoicePreviewRequest(
    targetVoiceId: String,
    settings: AgentSettings,
    text: String,
    language: String,
): Result<ByteArray> =
    SupabaseApi.fetchVoicePreview(
        accessToken,
        targetVoiceId,
        settings.voiceTuning.speed,
        text,
        language,
    )
