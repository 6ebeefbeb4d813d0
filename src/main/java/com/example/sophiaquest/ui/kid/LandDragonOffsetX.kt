/*
 * Slides the given horizontal offset to zero over 1200 milliseconds, suspending the caller until
 * the animation ends.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInCubic

private suspend fun landDragonOffsetX(dragonOffsetX: Animatable<Float, AnimationVector1D>) {
    // Cubic ease-in starts slowly and speeds up on the way to zero.
    dragonOffsetX.animateTo(
        0f,
        androidx.compose.animation.core.tween(1200, easing = EaseInCubic)
    )
}
