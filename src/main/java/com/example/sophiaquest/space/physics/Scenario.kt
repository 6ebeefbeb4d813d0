package com.example.sophiaquest.space.physics

import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * A space scenario = a set of bodies the student builds with, plus the watched
 * body and the attractor, plus the sim/viewport tuning. Pure data + a snapshot
 * of the initial state — no Android types.
 */
class Scenario(
    val id: String,
    val title: String,
    val bodies: List<Body>,
    /** Simulation step (sim-time units). */
    val stepSize: Double,
    /** Sim-time units per real second. */
    val timeScale: Double,
    /** Camera zoom: world span shown on screen. */
    val viewSpan: Double,
    /** The body the student must lock into its own orbit. */
    val watchedId: String,
    /** The dominant body the watched body orbits. */
    val attractorId: String,
    /** Bodies the student is allowed to fling. */
    val draggableIds: Set<String>,
    val minDropRadius: Double,
    val maxDropRadius: Double,
    val worldBound: Double,
    /** Surface radius (world units) around the attractor. */
    val crashRadius: Double,
    val hotRadius: Double? = null,
    val coldRadius: Double? = null,
) {
    /** Snapshot taken once at construction — the pristine initial state of each body. */
    private val initialStates: Map<String, BodyState> =
        bodies.associate { it.id to it.snapshot() }

    /**
     * Throws for an id that was not in the body list at construction.
     */
    fun initialStateOf(id: String): BodyState = initialStates.getValue(id)

    /**
     * Throws if no body has this id.
     */
    fun watched(): Body = bodies.first { it.id == watchedId }
    fun attractor(): Body = bodies.first { it.id == attractorId }

    /** A fresh sim with default softening and sub-step cap. */
    fun createSim(): GravitySim = GravitySim(bodies, stepSize)

    /** The body's distance to the attractor, clamped into the drop band. */
    fun clampedRadiusOf(body: Body): Double =
        body.distanceTo(attractor()).coerceIn(minDropRadius, maxDropRadius)

    /** Place [body] at a real circular orbit radius (clamped into the band), with the
     *  speed for the combined mass so it truly goes round; it is released (not kinematic)
     *  and no longer lost in space. */
    fun settleIntoOrbit(body: Body) {
        val a = attractor()
        var dx = body.x - a.x
        var dy = body.y - a.y
        val d = hypot(dx, dy)
        // A body sitting on the attractor gets an arbitrary +x direction so the unit vector is
        // never NaN.
        if (d < 1e-9) { dx = 1.0; dy = 0.0 } else { dx /= d; dy /= d }
        val r = d.coerceIn(minDropRadius, maxDropRadius)
        body.x = a.x + dx * r
        body.y = a.y + dy * r
        // Uses the combined mass, as in the relative two-body problem; around a 1-mass attractor
        // at r = 1 with a 0.0123 body, v = 2π·√1.0123 ≈ 6.32.
        val v = sqrt(GM_UNIT * (a.mass + body.mass) / r)   // tangent direction (-dy, dx)
        // (-dy, dx) is the direction rotated 90° counter-clockwise, so the orbit runs
        // counter-clockwise about the attractor.
        body.vx = a.vx - v * dy
        body.vy = a.vy + v * dx
        body.kinematic = false
        body.lostInSpace = false
        // Remove the pair's centre-of-mass velocity so the barycentre stays put.
        if (!a.kinematic) {
            // After subtracting the centre-of-mass velocity, total momentum of the pair is zero,
            // while the relative velocity and thus the orbit shape are unchanged.
            val totalM = a.mass + body.mass
            val cvx = (a.mass * a.vx + body.mass * body.vx) / totalM
            val cvy = (a.mass * a.vy + body.mass * body.vy) / totalM
            a.vx -= cvx; a.vy -= cvy
            body.vx -= cvx; body.vy -= cvy
        }
    }
}
