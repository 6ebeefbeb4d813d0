package com.example.sophiaquest.space.physics

import kotlin.math.sqrt

/**
 * Fixed-timestep N-body simulator using semi-implicit (symplectic) Euler:
 * all velocities are kicked first, then all positions drift with the new velocities.
 *
 * Kinematic and lost-in-space bodies are not integrated; only bodies that attract
 * (and are not lost in space) contribute gravity.
 */
class GravitySim(
    val bodies: List<Body>,
    private val stepSize: Double,
    private val softening: Double = 0.05,
    private val maxSubStepsPerAdvance: Int = 8,
) {
    /** Leftover sim time carried between [advance] calls (fixed-timestep accumulator). */
    private var accumulator = 0.0

    /** Total simulated time since construction (diagnostic). */
    var elapsed: Double = 0.0
        private set

    /** Run enough fixed steps to cover [simDt] of sim time; drops the backlog if the sub-step cap is hit. */
    fun advance(simDt: Double) {
        accumulator += simDt
        var steps = 0
        // Steps are always exactly stepSize; any remainder below one step waits in the accumulator
        // for the next call.
        while (accumulator >= stepSize && steps < maxSubStepsPerAdvance) {
            step(stepSize)
            accumulator -= stepSize
            steps++
        }
        // Hitting the cap means the sim fell behind; carrying the backlog would make later frames
        // run ever more steps, so it is discarded.
        if (steps == maxSubStepsPerAdvance) accumulator = 0.0
    }

    /** One semi-implicit Euler step of [dt] sim-time units. */
    fun step(dt: Double) {
        val eps2 = softening * softening
        // 1) kick:  v += a(x)·dt
        for (b in bodies) {
            if (b.kinematic || b.lostInSpace) continue
            var ax = 0.0
            var ay = 0.0
            for (other in bodies) {
                if (other === b || !other.attracts || other.lostInSpace) continue
                val dx = other.x - b.x
                val dy = other.y - b.y
                // Softening keeps the force finite when two bodies overlap; with softening 0.05
                // the smallest d2 is 0.0025 rather than 0.
                val d2 = dx * dx + dy * dy + eps2
                // 1/d³ times (dx, dy) gives GM/d² along the unit direction without a separate
                // normalisation.
                val invD3 = 1.0 / (sqrt(d2) * d2)
                val f = GM_UNIT * other.mass * invD3
                ax += f * dx
                ay += f * dy
            }
            b.vx += ax * dt
            b.vy += ay * dt
        }
        // 2) drift: x += v·dt
        for (b in bodies) {
            if (b.kinematic || b.lostInSpace) continue
            b.x += b.vx * dt
            b.y += b.vy * dt
        }
        elapsed += dt
    }
}
