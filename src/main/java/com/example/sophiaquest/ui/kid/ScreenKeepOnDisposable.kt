/*
 * Compose disposal hook that clears the view's keep-screen-on flag when the owning effect leaves
 * composition.
 */
package com.example.sophiaquest.ui.kid

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class ScreenKeepOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
