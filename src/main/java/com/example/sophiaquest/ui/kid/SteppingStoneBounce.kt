/*
 * Runs the bounce on the caller's scale animatable, suspending until both steps finish.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Tile "landing": quick squash, then spring back. */
suspend fun animateSteppingStoneBounce(scale: Animatable<Float, AnimationVector1D>) {
    scale.animateTo(0.88f, tween(50, 0))
    // Damping 0.5 makes the tile overshoot 1 before settling.
    scale.animateTo(1f, spring(dampingRatio = 0.5f))
}
