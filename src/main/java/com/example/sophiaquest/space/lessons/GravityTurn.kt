package com.example.sophiaquest.space.lessons

/**
 * Rocket Rex — gravity-turn classifier. Pure helper: given the
 * angle (in degrees) from "straight up" that the player has tilted the
 * rocket by at launch, decide whether the rocket came back to ground
 * (still tumbling under gravity) or settled into a stable orbit.
 */
object GravityTurn {

    /**
     * Only two outcomes are possible; a tilt exactly at the threshold counts as ORBIT.
     */
    enum class Outcome { HOP, ORBIT }

    /**
     * Tilt at or above which the rocket settles into orbit; below it the
     * rocket hops back down.
     */
    const val ORBIT_TILT_DEG = 50.0

    /** Map a tilt angle in degrees to the corresponding [Outcome]. */
    fun outcome(tiltDeg: Double): Outcome =
        if (tiltDeg >= ORBIT_TILT_DEG) Outcome.ORBIT else Outcome.HOP
}
