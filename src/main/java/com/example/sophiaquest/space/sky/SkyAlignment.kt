package com.example.sophiaquest.space.sky

/**
 * Solves the correction (a rotation plus a uniform scale) that maps directions
 * of the solar-system model onto observed view directions. Pure geometry —
 * no Android.
 *
 *  * [solveOne] aligns a single model direction with its observed ray.
 *  * [solveTwo] aligns two model directions with their observed rays at once,
 *    which also fixes the roll around them.
 *  * [solveScale] finds the uniform factor that matches the observed angular
 *    separation of two points to the model's, by 1-D bisection.
 */
object SkyAlignment {

    data class Correction(
        val rotation: Quat,
        val scale: Double,
    )

    val IDENTITY = Correction(Quat.IDENTITY, 1.0)

    /** Orthonormal frame with its first axis along [a] and second along a × b;
     * falls back to a fixed helper axis when [a] and [b] are parallel. */
    private fun frame(a: Vec3, b: Vec3): Triple<Vec3, Vec3, Vec3> {
        val e1 = a.normalized()
        /**
         * The second axis is normal to the plane of a and b, so both solveTwo frames share a
         * construction and the rotation also fixes the roll.
         */
        var t = e1 cross b
        if (t.length() < 1e-9) {
            // Pick a helper axis that is not close to e1 so the cross product is nonzero.
            var base = Vec3(0.0, 1.0, 0.0)
            // X is used as helper unless e1 lies mostly along X, in which case Y is used, so the
            // cross product stays well away from zero.
            if (Math.abs(e1.x) < 0.9) base = Vec3(1.0, 0.0, 0.0)
            t = e1.cross(base).normalized()
        } else {
            t = t.normalized()
        }
        val e2 = t
        val e3 = e1 cross e2
        return Triple(e1, e2, e3)
    }

    /**
     * Rotation taking [modelDir] onto [observedRay], with unit scale.
     * It fixes the direction only, not the roll around it; [solveTwo] with a
     * second pair fixes both.
     */
    fun solveOne(modelDir: Vec3, observedRay: Vec3): Correction =
        Correction(Quat.between(modelDir, observedRay), 1.0)

    /**
     * Rotation taking both model directions onto their observed rays,
     * together with the given [scale]. The rotation depends on the direction
     * pairs only.
     */
    fun solveTwo(
        model1: Vec3, obs1: Vec3,
        model2: Vec3, obs2: Vec3,
        scale: Double = 1.0,
    ): Correction {
        val (m1, m2, m3) = frame(model1, model2)
        val (o1, o2, o3) = frame(obs1, obs2)

        // R = O · Mᵀ  (orthonormal basis change)
        val c0 = o1 * m1.x + o2 * m2.x + o3 * m3.x
        val c1 = o1 * m1.y + o2 * m2.y + o3 * m3.y
        val c2 = o1 * m1.z + o2 * m2.z + o3 * m3.z
        // Only the first directions are matched exactly; second directions that are not the same
        // angle apart match only in the plane they span with the first.
        return Correction(Quat.fromColumns(c0, c1, c2).normalized(), scale)
    }

    private fun sepAt(tanA: Pair<Double, Double>, tanB: Pair<Double, Double>, k: Double): Double {
        // Tangent-plane points are lifted onto the unit sphere at z = 1; dividing by k shrinks the
        // offsets, so larger k means smaller separation.
        val a = Vec3(tanA.first / k, tanA.second / k, 1.0).normalized()
        val b = Vec3(tanB.first / k, tanB.second / k, 1.0).normalized()
        return Math.acos((a dot b).coerceIn(-1.0, 1.0))
    }

    /**
     * Finds the factor k in [0.5, 2] for which the angular separation of the two
     * tangent-plane points, each divided by k, matches [modelSepRad]. Separation
     * shrinks as k grows, so k is found by bisection.
     */
    fun solveScale(tanA: Pair<Double, Double>, tanB: Pair<Double, Double>, modelSepRad: Double): Double {
        var lo = 0.5
        var hi = 2.0
        // Forty halvings of the 1.5-wide range leave an interval near 1.4e-12, well below
        // double-precision noise in the separation.
        repeat(40) {
            val mid = (lo + hi) / 2
            // When no k in the range matches, the result ends near the matching end, 0.5 or 2.
            if (sepAt(tanA, tanB, mid) > modelSepRad) lo = mid else hi = mid
        }
        return (lo + hi) / 2
    }
}
