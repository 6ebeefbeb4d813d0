package com.example.sophiaquest.ui.kid

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * DisposableEffect for JarsScreen: stops TTS when the screen is left.
 */
class JarsScreenTtsDisposer(
    private val tts: MutableState<TextToSpeech?>
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; a null value means no engine was created, so
     * nothing is shut down.
     */
    override fun dispose() {
        tts.value?.shutdown()
    }
}
