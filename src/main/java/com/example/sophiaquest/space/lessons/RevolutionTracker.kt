package com.example.sophiaquest.space.lessons

import kotlin.math.PI
import kotlin.math.atan2

/**
 * Counts full revolutions of some body around the centre (Sun at origin),
 * from the body's [relX]/[relY] position. Sums the per-step angle delta and
 * increments the counter every time it has swept 2π of arc, in either
 * direction.
 *
 * Pure (no Android), so it's directly unit-testable.
 *
 * Usage pattern: call [update] every fixed timestep with the body's
 * (relX, relY). [revolutions] holds the current count. Call [reset] when
 * the lesson step that needs a fresh count starts.
 */
class RevolutionTracker {
    var revolutions: Int = 0
        private set
    private var accumulated = 0.0
    private var lastAngle: Double? = null

    /** @return true if a revolution was completed during this update. */
    fun update(relX: Double, relY: Double): Boolean {
        val a = atan2(relY, relX)
        val last = lastAngle
        lastAngle = a
        // The first sample has no previous angle, so it only seeds lastAngle and adds no arc.
        if (last == null) return false
        var d = a - last
        // atan2 jumps between +π and -π. Folding the delta into [-π, π] assumes each step moves
        // less than half a turn, so it picks the short way round.
        if (d > PI) d -= 2.0 * PI
        if (d < -PI) d += 2.0 * PI
        accumulated += d
        // Arc swept forward and backward cancel out, so wobbling back and forth never adds up to a
        // revolution.
        if (accumulated >= 2.0 * PI || accumulated <= -2.0 * PI) {
            // Keep only the arc swept beyond the completed turn.
            accumulated %= 2.0 * PI
            revolutions += 1
            return true
        }
        return false
    }

    fun reset() {
        lastAngle = null
        accumulated = 0.0
        revolutions = 0
    }
}
