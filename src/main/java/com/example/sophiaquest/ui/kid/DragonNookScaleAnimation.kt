package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Springs the horizontal scale to 0.8 with a medium-bouncy damping, so the value overshoots past
 * 0.8 before settling; suspends until the spring comes to rest.
 */
private suspend fun animateDragonScaleX(dragonScaleX: Animatable<Float, AnimationVector1D>) {
    dragonScaleX.animateTo(
        targetValue = 0.8f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
    )
}
