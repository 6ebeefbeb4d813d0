/*
 * Slides the dragon's vertical offset to the given target and suspends until the motion ends.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOutQuad
import androidx.compose.animation.core.tween

suspend fun moveDragonOffsetY(dragonOffsetY: Animatable<Float, AnimationVector1D>, targetY: Float) {
    // The move takes 1000 ms and eases in and out.
    dragonOffsetY.animateTo(targetY, tween(1000, easing = EaseInOutQuad))
}
