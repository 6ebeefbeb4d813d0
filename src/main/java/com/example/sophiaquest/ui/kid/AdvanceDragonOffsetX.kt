package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOutSine

/**
 * Slides the dragon to offset 120 over 800 ms, the same timing as the return.
 */
private suspend fun advanceDragonOffsetX(dragonOffsetX: Animatable<Float, AnimationVector1D>) {
    dragonOffsetX.animateTo(
        targetValue = 120f,
        animationSpec = androidx.compose.animation.core.tween(durationMillis = 800, easing = EaseInOutSine)
    )
}
