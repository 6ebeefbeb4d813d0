/*
 * Stores scroll position as a fraction of its maximum offset.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState

fun updateScrollFraction(
    scrollState: ScrollState,
    scrollFraction: MutableState<Float>,
) {
    // A zero max keeps the old value, avoiding divide by zero.
    if (scrollState.maxValue > 0) {
        scrollFraction.value =
            scrollState.value.toFloat() / scrollState.maxValue.toFloat()
    }
}
