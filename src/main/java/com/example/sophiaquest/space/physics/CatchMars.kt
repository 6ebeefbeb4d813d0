package com.example.sophiaquest.space.physics

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Rocket Rex's mission: Catch Mars
 *
 * The puzzle: Mars is a moving target on a circular orbit. Aim at where Mars
 * is now and you will miss — you must LEAD the target by rotating the launch
 * aim, the way you throw a ball at a moving person.
 *
 * Because the physics is deterministic, we can pre-compute exactly where Mars
 * will be and exactly how close the rocket will fly for any aim angle.
 */
object CatchMars {

    /** Mars' orbital radius (au). */
    const val MARS_RADIUS = 1.52
    /** Earth's orbital radius, where the rocket starts. */
    const val EARTH_RADIUS = 1.0
    /** Cruise speed = 35 % faster than Earth's circular speed. Fixed + known. */
    val ROCKET_SPEED = OrbitalMath.circularSpeed(EARTH_RADIUS) * 1.35

    /** How far ahead of Earth Mars starts, in degrees. */
    const val MARS_START_LEAD_DEG = 40.0

    // ---- integration tuning -------------------------------------------------

    private const val DT = 0.002
    private const val MAX_YEARS = 0.8
    private const val SAMPLE_EVERY = 2

    /** The result of flying one shot: the two ballistic paths and how close they came. */
    class Shot(
        val rocketPath: List<Pair<Double, Double>>,
        val marsPath: List<Pair<Double, Double>>,
        val closestApproach: Double,
        val closestIndex: Int,
        val marsAtClosest: Pair<Double, Double>,
    ) {
        /** True if the rocket came within [captureRadius] au of Mars (a real intercept). */
        fun isHit(captureRadius: Double) = closestApproach <= captureRadius
    }

    /**
     * Fly one shot. [aimRad] is the absolute launch direction in the orbital
     * plane; [marsStartRad] is where Mars is at t=0. Returns the sampled paths
     * and the closest approach.
     */
    fun simulateShot(aimRad: Double, marsStartRad: Double): Shot {
        // The Sun is kinematic, so it stays fixed at the origin while still pulling on the others.
        val sun = Body("sun", "Sun", mass = 1.0, x = 0.0, y = 0.0, vx = 0.0, vy = 0.0,
            attracts = true, kinematic = true)
        val vMars = OrbitalMath.circularSpeed(MARS_RADIUS)
        val marsStartX = MARS_RADIUS * cos(marsStartRad)
        val marsStartY = MARS_RADIUS * sin(marsStartRad)
        // A velocity of ±90° to the position vector at circular speed keeps Mars on the circle of
        // radius MARS_RADIUS, moving anticlockwise.
        val mars = Body("mars", "Mars", mass = 0.0,
            x = marsStartX, y = marsStartY,
            vx = -vMars * sin(marsStartRad), vy = vMars * cos(marsStartRad))

        val rocket = Body("rocket", "Rocket", mass = 0.0,
            x = EARTH_RADIUS, y = 0.0,
            vx = ROCKET_SPEED * cos(aimRad), vy = ROCKET_SPEED * sin(aimRad))

        val bodies = listOf(sun, mars, rocket)
        val sim = GravitySim(bodies, DT)
        // 0.8 / 0.002 gives 400 steps. The division can fall just short, so toInt() may give one
        // step fewer.
        val totalSteps = (MAX_YEARS / DT).toInt()
        val rocketPts = ArrayList<Pair<Double, Double>>()
        val marsPts = ArrayList<Pair<Double, Double>>()
        var best = Double.MAX_VALUE
        var bestIdx = 0

        for (step in 0 until totalSteps) {
            sim.step(DT)
            // With one sample every SAMPLE_EVERY steps, the closest approach is only measured on
            // sampled steps. The true minimum between samples can be smaller.
            if (step % SAMPLE_EVERY == 0) {
                val rx = rocket.x; val ry = rocket.y
                val mx = mars.x; val my = mars.y
                rocketPts.add(rx to ry); marsPts.add(mx to my)
                val d = hypot(rx - mx, ry - my)
                // The strict < keeps the earliest sample when two are equally close. bestIdx
                // indexes both paths, because they are filled together.
                if (d < best) { best = d; bestIdx = rocketPts.size - 1 }
            }
        }
        // marsPts is never empty here because step 0 is always sampled. An empty sample list would
        // make this index throw.
        return Shot(rocketPts, marsPts, best, bestIdx,
            marsPts[bestIdx])
    }

    /**
     * Finds the launch aim that flies closest to Mars: samples 360 candidate
     * aims (one per whole degree) and keeps the one with minimum closest
     * approach.
     */
    fun solveAim(marsStartRad: Double): Double {
        var bestAim = 0.0
        var bestDist = Double.MAX_VALUE
        // This runs 360 full simulations, one per degree, so the answer is only accurate to within
        // 1°. Ties keep the smallest angle.
        for (deg in 0 until 360) {
            val aim = Math.toRadians(deg.toDouble())
            val shot = simulateShot(aim, marsStartRad)
            if (shot.closestApproach < bestDist) {
                bestDist = shot.closestApproach; bestAim = aim
            }
        }
        return bestAim
    }
}
