/*
 * Slides the dragon's horizontal offset to the given target and suspends until the motion ends.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOutQuad
import androidx.compose.animation.core.tween

suspend fun moveDragonOffsetX(dragonOffsetX: Animatable<Float, AnimationVector1D>, targetX: Float) {
    // The move takes 1000 ms and eases in and out.
    dragonOffsetX.animateTo(targetX, tween(1000, easing = EaseInOutQuad))
}
