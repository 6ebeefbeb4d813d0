package com.example.sophiaquest.space.sky

/** Camera basis for the tangent-plane projection: [forward] the look ray,
 *  [up] the direction that renders toward TOP, [right]
 *  the direction that renders toward RIGHT. */
data class CameraBasis(val forward: Vec3, val right: Vec3, val up: Vec3)
