package com.example.sophiaquest.ui.kid

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TtsDisposableEffectResult(
    private val ttsDelegate: MutableState<TextToSpeech?>,
) : DisposableEffectResult {
    /**
     * Shuts down whatever engine the state holds at disposal time; a null engine is skipped.
     */
    override fun dispose() {
        readTts(ttsDelegate)?.shutdown()
    }
}
