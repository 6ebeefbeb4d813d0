package com.example.sophiaquest.space.lessons

import kotlin.math.cos

/**
 * Satellite Sam — pure helper that says WHEN the house crosses
 * sunlight and shadow as it orbits.
 *
 * Kept free of any Android / scene code: feed it the angle of the house and
 * of the sun each day, get a [Event] back. Angles are in **radians**.
 *
 * **Why hysteresis.** Near the sunlit/shadow terminator `cos(house − sun)`
 * hovers around zero, and without a buffer zone sunrise/sunset events would
 * flicker back and forth. [hysteresis] is the half-width of the deadband
 * where the latch is held: a sign-flip is reported only when the angle exits
 * the deadband on the other side.
 *
 * **Boot semantics.** The latch is uninitialised on the first sample, so no
 * event fires until the house has actually crossed the boundary at least
 * once. [reset] drops the latch to start fresh.
 */
class DayNightTracker(private val hysteresis: Double = 0.12) {

    enum class Event { SUNRISE, SUNSET }

    /** null = uninitialised (boot). true = day side, false = night. */
    private var wasDay: Boolean? = null

    /**
     * @return the [Event] only on the sample that crosses the terminator
     *         (i.e. day latch transitioned), otherwise null.
     */
    fun update(houseAngleRad: Double, sunAngleRad: Double): Event? {
        // t ∈ [-1, 1]. +1 ⇒ house is on the sun-facing side; -1 ⇒ shadow side.
        val t = cos(houseAngleRad - sunAngleRad)
        // The previous side is read before the latch is overwritten, because the event compares
        // the old side with the new one.
        val prev = wasDay
        val isDay = when {
            t > hysteresis -> true
            t < -hysteresis -> false
            else -> prev ?: (t > 0.0)   // hold during deadband; on boot decide by the sign
        }
        wasDay = isDay
        return when {
            // The first sample only seeds the latch, so a house that starts in shadow reports no
            // SUNSET.
            prev == null -> null
            !prev && isDay -> Event.SUNRISE
            prev && !isDay -> Event.SUNSET
            else -> null
        }
    }

    fun reset() { wasDay = null }
}
