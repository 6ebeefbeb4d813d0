/*
 * Checks the pure rules behind the space lessons: how MoonPhaseMath names a phase angle and lights
 * the disc, how DayNightTracker and RevolutionTracker turn a stream of positions into one-off
 * events, how HintLadder eases a target after misses, and where GravityTurn switches from a hop to
 * an orbit. Each test drives one object directly with chosen numbers and asserts exact results, so
 * each assertion pins a boundary that a change must keep.
 */
package com.example.sophiaquest.space.lessons

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class LessonRulesTest {

    @Test
    fun moonPhaseWindowsAreCentredOnTheirPhases() {
        // Angles are in radians and wrap: 2π − 0.1 still counts as NEW and −π/2 as LAST_QUARTER.
        assertEquals(MoonPhaseMath.Phase.NEW, MoonPhaseMath.phaseAt(0.0))
        assertEquals(MoonPhaseMath.Phase.NEW, MoonPhaseMath.phaseAt(2 * PI - 0.1))
        assertEquals(MoonPhaseMath.Phase.FIRST_QUARTER, MoonPhaseMath.phaseAt(PI / 2 + 0.3))
        assertEquals(MoonPhaseMath.Phase.FULL, MoonPhaseMath.phaseAt(PI))
        assertEquals(MoonPhaseMath.Phase.LAST_QUARTER, MoonPhaseMath.phaseAt(-PI / 2))
        // Just past π/8 is already a waxing crescent, which fits windows π/4 wide centred on each
        // named phase.
        assertEquals(MoonPhaseMath.Phase.WAXING_CRESCENT, MoonPhaseMath.phaseAt(PI / 8 + 0.01))
        // The lit fraction grows from 0 at new through 0.5 at π/2 to 1 at full, matching (1 − cos
        // a) / 2.
        assertEquals(0.0, MoonPhaseMath.illuminatedFraction(0.0), 1e-12)
        assertEquals(0.5, MoonPhaseMath.illuminatedFraction(PI / 2), 1e-12)
        assertEquals(1.0, MoonPhaseMath.illuminatedFraction(PI), 1e-12)
        // Waxing holds at π/2 but neither at full (π) nor just before new (−0.1).
        assertTrue(MoonPhaseMath.isWaxing(PI / 2))
        assertFalse(MoonPhaseMath.isWaxing(PI))
        assertFalse(MoonPhaseMath.isWaxing(-0.1))
    }

    @Test
    fun dayNightTrackerReportsCrossingsOnceWithHysteresis() {
        // The first argument is compared against π/2 with a band of ±0.12 on either side, so a
        // reading must clear roughly 1.45 or 1.69 before the latch flips.
        val t = DayNightTracker(hysteresis = 0.12)
        assertNull(t.update(PI, 0.0))            // boot in shadow: no SUNSET
        assertNull(t.update(PI / 2 + 0.05, 0.0)) // in the deadband: latch held
        // 0.5 lies below π/2 − 0.12, so the latch flips to day and SUNRISE is reported once; the
        // next reading of 0.0 repeats nothing.
        assertEquals(DayNightTracker.Event.SUNRISE, t.update(0.5, 0.0))
        assertNull(t.update(0.0, 0.0))
        assertNull(t.update(PI / 2 + 0.05, 0.0))
        assertEquals(DayNightTracker.Event.SUNSET, t.update(PI, 0.0))
        // After reset the first reading only sets the latch, as at boot, so starting in daylight
        // reports no SUNRISE.
        t.reset()
        assertNull(t.update(0.0, 0.0))
    }

    @Test
    fun revolutionTrackerCountsFullTurnsEitherWayButNotWobbles() {
        val r = RevolutionTracker()
        // Feeds unit-circle points from angle from to angle to in steps + 1 samples and counts how
        // many updates report a finished turn.
        fun sweep(from: Double, to: Double, steps: Int): Int {
            var done = 0
            for (i in 0..steps) {
                val a = from + (to - from) * i / steps
                if (r.update(cos(a), sin(a))) done++
            }
            return done
        }
        assertEquals(1, sweep(0.0, 2 * PI + 0.1, 100))
        assertEquals(1, r.revolutions)
        r.reset()
        // Ten back-and-forth swings of 3 rad never complete a turn, so wobbling in place adds
        // nothing.
        repeat(10) { sweep(0.0, 3.0, 10); sweep(3.0, 0.0, 10) }
        assertEquals(0, r.revolutions)
        r.reset()
        // A full clockwise turn also counts as one.
        assertEquals(1, sweep(0.0, -2 * PI - 0.1, 100))
    }

    @Test
    fun hintLadderWidensTheCaptureAndShowsTheAimHintFromTheSecondMiss() {
        val h = HintLadder()
        val radii = mutableListOf(h.captureRadius)
        repeat(4) { h.miss(); radii += h.captureRadius }
        // The capture radius widens 0.06, 0.10, 0.14, 0.20 and then holds at 0.20.
        assertEquals(listOf(0.06, 0.10, 0.14, 0.20, 0.20), radii)
        assertTrue(h.showAimHint)
        h.reset()
        assertFalse(h.showAimHint)
        assertEquals(0.06, h.captureRadius, 0.0)
        // A single miss after reset leaves the aim hint off.
        h.miss()
        assertFalse(h.showAimHint)
    }

    @Test
    fun gravityTurnOrbitsFromTheThresholdTilt() {
        // 49.9° still hops, and the threshold angle itself already orbits.
        assertEquals(GravityTurn.Outcome.HOP, GravityTurn.outcome(49.9))
        assertEquals(GravityTurn.Outcome.ORBIT, GravityTurn.outcome(GravityTurn.ORBIT_TILT_DEG))
    }
}
