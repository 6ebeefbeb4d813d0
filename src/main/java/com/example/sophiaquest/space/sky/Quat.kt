/*
 * Represents 3-D rotations as quaternions acting on Vec3. The builders return unit quaternions or
 * IDENTITY: between (one direction onto another), fromColumns (a rotation matrix given by its
 * columns) and fromFloats (a stored array). rotate applies a rotation to a vector, and
 * toFloats/fromFloats store it as four floats in w, x, y, z order.
 */
package com.example.sophiaquest.space.sky

import kotlin.math.sqrt

/** Minimal quaternion (w + x,y,z). Rotating a [Vec3] by a unit quaternion. */
data class Quat(val w: Double, val x: Double, val y: Double, val z: Double) {
    /**
     * Expanded form v + w·t + q×t with t = 2(q×v); this equals the true rotation only for a unit
     * quaternion.
     */
    fun rotate(v: Vec3): Vec3 {
        val qv = Vec3(x, y, z)
        val t = qv.cross(v) * 2.0
        return v + (t * w) + qv.cross(t)
    }

    fun normalized(): Quat {
        val n = sqrt(w * w + x * x + y * y + z * z)
        // A near-zero norm falls back to IDENTITY rather than dividing by zero.
        return if (n < 1e-12) IDENTITY else Quat(w / n, x / n, y / n, z / n)
    }

    /**
     * For a unit quaternion, the conjugate is the inverse rotation.
     */
    fun conjugate(): Quat = Quat(w, -x, -y, -z)

    fun toFloats(): FloatArray = floatArrayOf(w.toFloat(), x.toFloat(), y.toFloat(), z.toFloat())

    companion object {
        val IDENTITY = Quat(1.0, 0.0, 0.0, 0.0)
        // Any array whose length isn't four yields IDENTITY.
        fun fromFloats(f: FloatArray): Quat =
            if (f.size == 4) Quat(f[0].toDouble(), f[1].toDouble(), f[2].toDouble(), f[3].toDouble()).normalized() else IDENTITY

        /** Shortest rotation taking direction [a] onto direction [b]. */
        fun between(a: Vec3, b: Vec3): Quat {
            val na = a.normalized()
            val nb = b.normalized()
            val d = (na dot nb).coerceIn(-1.0, 1.0)
            if (d > 0.999999) return IDENTITY
            // For opposite directions any axis perpendicular to na works: cross with X, or with Y
            // when na lies along X. w=0 means a 180° turn.
            if (d < -0.999999) {
                var axis = Vec3(1.0, 0.0, 0.0).cross(na)
                if (axis.length() < 1e-6) axis = Vec3(0.0, 1.0, 0.0).cross(na)
                axis = axis.normalized()
                return Quat(0.0, axis.x, axis.y, axis.z)
            }
            val axis = na cross nb
            // Normalizing (1+d, a×b) halves the angle. For example, d=0 (90° apart) gives w=1/√2,
            // a 45° half-angle.
            return Quat(1.0 + d, axis.x, axis.y, axis.z).normalized()
        }

        /** Build a unit quaternion from a rotation matrix given by its three column vectors. */
        fun fromColumns(c0: Vec3, c1: Vec3, c2: Vec3): Quat {
            val m00 = c0.x; val m01 = c1.x; val m02 = c2.x
            val m10 = c0.y; val m11 = c1.y; val m12 = c2.y
            val m20 = c0.z; val m21 = c1.z; val m22 = c2.z
            val tr = m00 + m11 + m22
            // Picks the branch with the largest pivot, so s stays well away from zero.
            val q = if (tr > 0.0) {
                val s = sqrt(tr + 1.0) * 2
                Quat(s * 0.25, (m21 - m12) / s, (m02 - m20) / s, (m10 - m01) / s)
            } else if (m00 > m11 && m00 > m22) {
                val s = sqrt(m00 + 1.0 - m11 - m22) * 2
                Quat((m21 - m12) / s, s * 0.25, (m01 + m10) / s, (m02 + m20) / s)
            } else if (m11 > m22) {
                val s = sqrt(m11 + 1.0 - m00 - m22) * 2
                Quat((m02 - m20) / s, (m01 + m10) / s, s * 0.25, (m12 + m21) / s)
            } else {
                val s = sqrt(m22 + 1.0 - m00 - m11) * 2
                Quat((m10 - m01) / s, (m02 + m20) / s, (m12 + m21) / s, s * 0.25)
            }
            return q.normalized()
        }
    }
}
