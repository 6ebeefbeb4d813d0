package com.example.sophiaquest.space.physics

/** The dynamic state of a body at one instant: where it is and how it's moving. */
data class BodyState(val x: Double, val y: Double, val vx: Double, val vy: Double)
