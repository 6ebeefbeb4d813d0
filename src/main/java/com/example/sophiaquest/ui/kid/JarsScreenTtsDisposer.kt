package com.example.sophiaquest.ui.kid

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * DisposableEffect для JarsScreen: останавливает TTS при уходе с экрана.
 */
class JarsScreenTtsDisposer(
    private val ttsDelegate: MutableState<TextToSpeech?>
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; a null value means no engine was created, so
     * nothing is shut down.
     */
    override fun dispose() {
        ttsDelegate.value?.shutdown()
    }
}
