/*
 * Shuts down a shared text-to-speech engine when its Compose effect leaves.
 */
package com.example.sophiaquest.ui.kid

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class TtsDisposable(
    private val tts: MutableState<TextToSpeech?>
) : DisposableEffectResult {
    override fun dispose() {
        // A null engine means nothing happens.
        tts.value?.shutdown()
    }
}
