/*
 * Compose disposal hook that asks AppMusicManager to stop the "teeth" music when the owning effect
 * leaves composition.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.runtime.DisposableEffectResult
import com.example.sophiaquest.utils.AppMusicManager

class MusicStopDisposable : DisposableEffectResult {
    override fun dispose() {
        AppMusicManager.stopMusic(
            "teeth"
        )
    }
}
