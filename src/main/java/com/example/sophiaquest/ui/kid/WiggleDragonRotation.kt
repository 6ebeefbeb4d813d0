/*
 * Rocks the dragon's rotation from side to side, then brings it back to 0f.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun wiggleDragonRotation(dragonRotation: Animatable<Float, AnimationVector1D>) {
    // Even i targets 6f and odd i targets -6f, so the path is 6, -6, 6, -6, then 0, which takes
    // 1250 ms in all.
    repeat(4) { i ->
        dragonRotation.animateTo(
            if (i % 2 == 0) 6f else -6f,
            tween(250)
        )
    }
    dragonRotation.animateTo(0f, tween(250))
}
