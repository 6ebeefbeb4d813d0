package com.example.sophiaquest.space.sky

import kotlin.math.sqrt

/** A 3-vector of the sky maths: (east, north, up) directions and camera axes. */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: Vec3) = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3) = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(k: Double) = Vec3(x * k, y * k, z * k)
    infix fun dot(o: Vec3) = x * o.x + y * o.y + z * o.z
    /**
     * This is a right-handed cross product, so with (east, north, up) axes, east × north gives up.
     */
    infix fun cross(o: Vec3) = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun length() = sqrt(this dot this)
    /**
     * A zero vector has length 0, so 1.0/0 is infinite and every component becomes NaN.
     */
    fun normalized() = this * (1.0 / length())
}
