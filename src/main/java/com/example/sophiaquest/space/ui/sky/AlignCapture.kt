package com.example.sophiaquest.space.ui.sky

import com.example.sophiaquest.space.sky.CameraBasis
import com.example.sophiaquest.space.sky.Vec3

/**
 * Holds one alignment sample: a model-frame magnetic vector, a view ray, and its tangent-plane
 * coordinates, with the camera axes it was taken in.
 */
internal class AlignCapture(
    val modelMag: Vec3,
    val ray: Vec3,
    val tan: Pair<Double, Double>,
    val cam: CameraBasis,
)
