/*
 * Adapts a Narrator to a Compose disposable effect result that shuts the narrator down on dispose.
 */
package com.example.sophiaquest.ui.kid.literacy

import androidx.compose.runtime.DisposableEffectResult
import com.example.sophiaquest.utils.Narrator

private class LiteracyHubNarratorDisposable(private val narrator: Narrator) : DisposableEffectResult {
    override fun dispose() = narrator.shutdown()
}
