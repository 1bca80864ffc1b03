package com.example.ui.screens

import com.example.model.AgentVoice
import com.example.model.VoiceLanguage
import com.example.viewmodel.AppViewModel

/**
 * isPlaying is fixed when this is built, so a click acts on the playback state seen at that
 * moment.
 */
internal class VoicePreviewToggle internal constructor(
    private val isPlaying: Boolean,
    private val viewModel: AppViewModel,
    private val voice: AgentVoice,
    private val language: VoiceLanguage
) : () -> Unit {
    override fun invoke() = togglePreview()

    fun togglePreview() {
      if (isPlaying) viewModel.stopVoicePreview() else
          viewModel.playVoicePreview(voice.id, language.code, voice.sampleText)
    }


}
