/*
 * Waits 1200 ms, then sets the mood to IDLE; cancelling during the wait skips the update.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun idleAfterDelay(waveMood: MutableState<String>) {
    delay(1200)
    waveMood.value = "IDLE"
}
