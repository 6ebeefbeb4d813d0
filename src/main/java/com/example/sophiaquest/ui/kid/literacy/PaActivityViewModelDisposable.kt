/*
 * Compose disposable result that stops the given view model's narrator on dispose.
 */
package com.example.sophiaquest.ui.kid.literacy

import androidx.compose.runtime.DisposableEffectResult

private class PaActivityViewModelDisposable(private val viewModel: PaActivityViewModel) : DisposableEffectResult {
    override fun dispose() = viewModel.stopNarrator()
}
