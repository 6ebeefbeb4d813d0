/*
 * Springs the dragon's horizontal scale to 1f and suspends the caller until the spring settles.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun animateDragonScaleSpring(dragonScaleX: Animatable<Float, AnimationVector1D>) {
    // A damping ratio of 0.5 lets the scale overshoot past 1 before it settles.
    dragonScaleX.animateTo(
        1f,
        spring(
            dampingRatio = 0.5f
        )
    )
}
