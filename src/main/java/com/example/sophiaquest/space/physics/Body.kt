package com.example.sophiaquest.space.physics

import kotlin.math.hypot

/**
 * One body in the simulation. All values are in code units:
 * position in au, velocity in au/yr and mass in solar masses.
 *
 * Bodies flagged [attracts] are point masses the orbiting bodies fall toward.
 * Everything else is pure test mass. A [kinematic] body still moves but
 * feels no gravity.
 */
class Body(
    val id: String,
    val name: String,
    /** Gravitational mass in solar masses. 0 for massless test bodies. */
    val mass: Double,
    var x: Double,
    var y: Double,
    var vx: Double,
    var vy: Double,
    /** True for point masses that other bodies orbit around. */
    val attracts: Boolean = false,
    /** Radius used only for drawing. */
    val drawRadius: Float = 12f,
    /** Kinematic bodies move on their vector but experience no gravity from others. */
    var kinematic: Boolean = false,
    /** Set when the body has drifted beyond the playable region — escape. */
    var lostInSpace: Boolean = false,
) {
    /**
     * The speed is in au/yr, like vx and vy.
     */
    fun speed(): Double = hypot(vx, vy)
    fun distanceTo(other: Body): Double = hypot(x - other.x, y - other.y)

    /** Snapshot the dynamic state so a lesson reset can restore it. */
    fun snapshot(): BodyState = BodyState(x, y, vx, vy)

    /** Restore a previously saved state, clearing transient flags. */
    fun restore(state: BodyState) {
        x = state.x; y = state.y; vx = state.vx; vy = state.vy
        // Restoring clears kinematic and lostInSpace as well as the motion, so a body frozen or
        // flagged before the snapshot comes back free and unflagged.
        kinematic = false; lostInSpace = false
    }
}
