/*
 * Shuts down the TextToSpeech engine held in the shared state when the owning effect is disposed.
 * A null value skips the call, and the state keeps its reference.
 */
package com.example.sophiaquest.ui.kid

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TtsShutdownDisposable(private val tts: MutableState<TextToSpeech?>) : DisposableEffectResult {
    override fun dispose() {
        tts.value?.shutdown()
    }
}
