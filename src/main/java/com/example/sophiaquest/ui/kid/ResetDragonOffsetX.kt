/*
 * Returns the dragon's horizontal offset to 0f over 1000 ms with ease-in-out, suspending until
 * done.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOutQuad
import androidx.compose.animation.core.tween

suspend fun resetDragonOffsetX(dragonOffsetX: Animatable<Float, AnimationVector1D>) {
    // Starting another animateTo on this Animatable cancels this one.
    dragonOffsetX.animateTo(0f, tween(1000, easing = EaseInOutQuad))
}
