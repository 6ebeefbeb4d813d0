package com.example.sophiaquest.space.physics

import kotlin.math.sqrt

/**
 * Textbook two-body conics. Energy and eccentricity are only meaningful for a
 * dominant-attractor two-body system.
 */
object OrbitalMath {

    /** Specific orbital energy ε = v²/2 − G(M+m)/r  (per unit mass). Negative ⇒ bound. */
    fun specificEnergy(body: Body, attractor: Body): Double {
        val gm = GM_UNIT * (attractor.mass + body.mass)
        val dx = body.x - attractor.x
        val dy = body.y - attractor.y
        val r = sqrt(dx * dx + dy * dy)
        // A body at the attractor's centre counts as infinitely bound rather than dividing by
        // zero.
        if (r == 0.0) return Double.NEGATIVE_INFINITY
        // Velocity relative to the attractor, so a moving attractor does not inflate the energy.
        val rvx = body.vx - attractor.vx
        val rvy = body.vy - attractor.vy
        val v2 = rvx * rvx + rvy * rvy
        return (v2 / 2.0) - (gm / r)
    }

    /**
     * Eccentricity from the eccentricity (Laplace–Runge–Lenz) vector
     *   e = [(v² − μ/r)·r − (r·v)·v] / μ,  μ = G(M+m)
     * e = 0 ⇒ circle, e ∈ (0,1) ⇒ ellipse, e ≥ 1 ⇒ parabola / hyperbola (escape).
     */
    fun eccentricity(body: Body, attractor: Body): Double {
        val gm = GM_UNIT * (attractor.mass + body.mass)
        val rx = body.x - attractor.x
        val ry = body.y - attractor.y
        val r = sqrt(rx * rx + ry * ry)
        // At zero separation the vector is undefined; reporting 0 here reads as a circle.
        if (r == 0.0) return 0.0
        val vx = body.vx - attractor.vx
        val vy = body.vy - attractor.vy
        val v2 = vx * vx + vy * vy
        val rdotv = rx * vx + ry * vy
        // The gm/r and rdotv terms both use the relative state; for a circular orbit v² = gm/r and
        // r·v = 0, so e = 0.
        val ex = ((v2 - gm / r) * rx - rdotv * vx) / gm
        val ey = ((v2 - gm / r) * ry - rdotv * vy) / gm
        return sqrt(ex * ex + ey * ey)
    }

    /** Circular speed at radius r about a central mass: v = √(GM/r).  */
    fun circularSpeed(r: Double, attractorMass: Double = 1.0): Double =
        sqrt(GM_UNIT * attractorMass / r)
}
