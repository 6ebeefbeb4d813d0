package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOutSine

/**
 * Eases the dragon back to offset 0 over 800 ms; suspends until done or cancelled.
 */
private suspend fun returnDragonOffsetX(dragonOffsetX: Animatable<Float, AnimationVector1D>) {
    dragonOffsetX.animateTo(0f, androidx.compose.animation.core.tween(800, easing = EaseInOutSine))
}
