/*
 * Shuts down whichever TextToSpeech engine the state holds when the effect is disposed; nothing
 * happens if the state is null.
 */
package com.example.sophiaquest.ui.kid

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class DragonSkyTtsDisposable(
    private val ttsState: MutableState<TextToSpeech?>,
) : DisposableEffectResult {
    override fun dispose() {
        ttsState.value?.shutdown()
    }
}
