/*
 * Ends the nook's audio when a Compose disposable effect leaves: dispose stops the "nook" music
 * track and calls SoundSynth.stopLullaby.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.runtime.DisposableEffectResult

import com.example.sophiaquest.utils.AppMusicManager
import com.example.sophiaquest.utils.SoundSynth

class NookMusicDisposer : DisposableEffectResult {
    override fun dispose() {
        AppMusicManager.stopMusic("nook")
        SoundSynth.stopLullaby()
    }
}
