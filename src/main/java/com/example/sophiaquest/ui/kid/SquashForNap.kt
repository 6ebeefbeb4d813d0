/*
 * Squashes the dragon horizontally to 0.8 over 150 ms and suspends until done; scale Y is left
 * untouched.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun squashForNap(dragonScaleX: Animatable<Float, AnimationVector1D>) {
    dragonScaleX.animateTo(0.8f, tween(150))
}
