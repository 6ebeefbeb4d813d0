package com.example.sophiaquest.ui.kid

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * DisposableEffect for ReconciliationGameDialog: stops TTS when the dialog closes.
 */
class ReconciliationGameDialogTtsDisposer(
    private val tts: MutableState<TextToSpeech?>
) : DisposableEffectResult {
    /**
     * Called when the dialog leaves composition; shutdown releases the engine, so the instance in
     * the state cannot be reused afterwards.
     */
    override fun dispose() {
        tts.value?.shutdown()
    }
}
