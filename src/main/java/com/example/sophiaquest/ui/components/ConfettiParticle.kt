/*
 * Holds one confetti piece's position, velocity, rotation and opacity, which can all change, along
 * with its fixed colour, size and shape type.
 */
package com.example.sophiaquest.ui.components

import androidx.compose.ui.graphics.Color

/**
 * When alpha is omitted it starts at 1f, fully opaque.
 */
data class ConfettiParticle(
    var x     : Float,
    var y     : Float,
    var vx    : Float,   // velocity x
    var vy    : Float,   // velocity y
    var rotation: Float,
    var vr    : Float,   // rotation velocity
    val color : Color,
    val size  : Float,
    val shapeType: Int,
    var alpha : Float = 1f,
)
