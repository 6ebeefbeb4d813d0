/*
 * Waits 400 ms, then clears the given PIN entry state to an empty string.
 */
package com.example.sophiaquest.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearPinEntryAfterDelay(
    pinEntry: MutableState<String>,
) {
    // delay suspends without blocking, and if the calling coroutine is cancelled during the wait,
    // the entry is left unchanged.
    delay(400)
    pinEntry.value = ""
}
