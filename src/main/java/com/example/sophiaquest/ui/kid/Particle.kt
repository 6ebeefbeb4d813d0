/*
 * Holds one particle's type, colour, size and timing; position, velocity and alpha are var, so
 * they can be updated in place.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.ui.graphics.Color

data class Particle(
    val type: ParticleType,
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    val color: Color,
    val spawnTime: Long,
    val durationMs: Long,
    val size: Float,
    var alpha: Float = 1f
)
