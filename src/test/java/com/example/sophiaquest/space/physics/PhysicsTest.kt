/*
 * Checks the 2-D gravity model: GravitySim stepping Body objects at a fixed step, OrbitalMath's
 * circular speed, energy and eccentricity, the preset Scenarios and settleIntoOrbit,
 * ConsequenceDetector's verdicts on the watched body, and the CatchMars aim solver. Times are
 * chosen so that 2000 steps of 1/2000 bring a circular orbit at radius 1 back to its start.
 * ConsequenceDetector is fed a clock in seconds, and its tests move the watched body by hand
 * between calls.
 */
package com.example.sophiaquest.space.physics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.hypot

class PhysicsTest {

    /**
     * Unit mass at the origin; attracts lets it pull, and kinematic keeps the simulation from
     * moving it.
     */
    private fun sun() = Body("sun", "Sun", mass = 1.0, x = 0.0, y = 0.0, vx = 0.0, vy = 0.0, attracts = true, kinematic = true)

    @Test
    fun circularOrbitClosesAfterOneYearAndKeepsItsRadius() {
        // A massless body given circularSpeed(1.0) tangentially; after total time 1 it is back
        // near (1, 0), with its radius held within 0.01.
        val earth = Body("earth", "Earth", mass = 0.0, x = 1.0, y = 0.0, vx = 0.0, vy = OrbitalMath.circularSpeed(1.0))
        val s = sun()
        val sim = GravitySim(listOf(s, earth), 1.0 / 2000.0)
        repeat(2000) { sim.step(1.0 / 2000.0) }
        assertEquals(1.0, hypot(earth.x, earth.y), 0.01)
        assertEquals(1.0, earth.x, 0.02)
        assertEquals(0.0, earth.y, 0.05)
        assertEquals(0.0, s.x, 0.0)   // kinematic: never moves
    }

    @Test
    fun onlyAttractingBodiesPull() {
        // The rock has mass but is not flagged to attract, so the probe's velocity stays exactly
        // 0.
        val rock = Body("rock", "Rock", mass = 1.0, x = 1.0, y = 0.0, vx = 0.0, vy = 0.0)
        val probe = Body("probe", "Probe", mass = 0.0, x = 0.0, y = 0.0, vx = 0.0, vy = 0.0)
        GravitySim(listOf(rock, probe), 0.01).step(0.01)
        assertEquals(0.0, probe.vx, 0.0)
        val planet = Body("planet", "Planet", mass = 1.0, x = 1.0, y = 0.0, vx = 0.0, vy = 0.0, attracts = true)
        GravitySim(listOf(planet, probe), 0.01).step(0.01)
        assertTrue(probe.vx > 0.0)
        // A probe with mass 0 exerts no pull back on the planet.
        assertTrue(planet.vx == 0.0)   // a massless probe pulls nothing back
    }

    @Test
    fun advanceRunsWholeStepsAndDropsTheBacklogAtTheCap() {
        val sim = GravitySim(listOf(sun()), stepSize = 0.01, maxSubStepsPerAdvance = 8)
        // 0.025 runs two whole 0.01 steps, giving 0.02, and carries 0.005.
        sim.advance(0.025)
        assertEquals(0.02, sim.elapsed, 1e-12)
        sim.advance(0.006)   // 0.005 carried + 0.006 = one more step
        assertEquals(0.03, sim.elapsed, 1e-12)
        // 1.0 would need about 100 steps; only 8 run, giving 0.03 + 0.08 = 0.11.
        sim.advance(1.0)     // capped at 8 steps, backlog discarded
        assertEquals(0.11, sim.elapsed, 1e-12)
        // 0.009 on its own is less than one step, so nothing runs.
        sim.advance(0.009)
        assertEquals(0.11, sim.elapsed, 1e-12)
    }

    @Test
    fun orbitalElementsOfCircleAndEscape() {
        val s = sun()
        val b = Body("b", "B", 0.0, 2.0, 0.0, 0.0, OrbitalMath.circularSpeed(2.0))
        assertEquals(0.0, OrbitalMath.eccentricity(b, s), 1e-9)
        // A circular orbit at r = 2 has energy v²/2 − GM/r = GM/4 − GM/2 = −GM/4.
        assertEquals(-GM_UNIT / 4.0, OrbitalMath.specificEnergy(b, s), 1e-9)
        // Scaling speed by √2 doubles v²/2 to GM/r, so energy is zero and the eccentricity is 1.
        b.vy *= Math.sqrt(2.0)   // escape speed: energy zero, parabola
        assertEquals(0.0, OrbitalMath.specificEnergy(b, s), 1e-9)
        assertEquals(1.0, OrbitalMath.eccentricity(b, s), 1e-9)
    }

    @Test
    fun settleIntoOrbitClampsTheRadiusAndMakesARoundOrbit() {
        val sc = Scenarios.sunFamily()
        val earth = sc.watched()
        earth.x = 3.0; earth.y = 0.0; earth.vx = 5.0; earth.vy = 5.0; earth.kinematic = true
        // The body is pulled out to 3 and thrown; settling clamps its distance to maxDropRadius,
        // replaces its velocity with a round orbit and releases it from kinematic.
        sc.settleIntoOrbit(earth)
        assertEquals(sc.maxDropRadius, earth.distanceTo(sc.attractor()), 1e-9)
        assertEquals(0.0, OrbitalMath.eccentricity(earth, sc.attractor()), 1e-3)
        assertTrue(!earth.kinematic)
    }

    @Test
    fun consequencesFireOncePerStateInPriorityOrder() {
        val sc = Scenarios.sunFamily()
        val det = ConsequenceDetector(sc)
        val earth = sc.watched()
        assertNull(det.evaluate(0.0))
        earth.vy *= 1.5   // energy >= 0
        // 1.5 × circular speed gives v² = 2.25 GM/r, above the 2 GM/r escape threshold.
        assertEquals(Consequence.ESCAPED, det.evaluate(1.0))
        assertNull(det.evaluate(2.0))   // still escaping: no repeat
        earth.x = 0.05   // inside the crash radius outranks the escape
        assertEquals(Consequence.CRASHED, det.evaluate(3.0))
        earth.x = 5.0
        // Far out at x = 5, the verdict changes to LOST.
        assertEquals(Consequence.LOST, det.evaluate(4.0))
        earth.x = 0.5; earth.vy = OrbitalMath.circularSpeed(0.5)
        assertEquals(Consequence.TOO_HOT, det.evaluate(5.0))
        earth.x = 1.6; earth.vy = OrbitalMath.circularSpeed(1.6)
        assertEquals(Consequence.TOO_COLD, det.evaluate(6.0))
        earth.x = 1.0; earth.vy = OrbitalMath.circularSpeed(1.0) * 0.6
        // 0.6 × circular speed at radius 1 gives an eccentric orbit, which is judged WOBBLY.
        assertEquals(Consequence.WOBBLY, det.evaluate(7.0))
        earth.x = 0.5; earth.vy = OrbitalMath.circularSpeed(0.5)
        // TOO_HOT last fired at 5.0, so 8.0 is 3 s later; TOO_COLD and WOBBLY in between did not
        // restart the cooldown.
        assertNull(det.evaluate(8.0))   // TOO_HOT again, but within its 6 s cooldown
        // 12.0 is 7 s after the last TOO_HOT, past the cooldown, so it fires again.
        assertEquals(Consequence.TOO_HOT, det.evaluate(12.0))
        earth.kinematic = true
        assertNull(det.evaluate(30.0))   // held by the finger: nothing is judged
    }

    @Test
    fun restoredOnlyAfterADisturbanceAndOncePerDisturbance() {
        val sc = Scenarios.earthMoon()
        val det = ConsequenceDetector(sc)
        assertNull(det.evaluate(0.0))
        // RESTORED is reported only after markDisturbed, and only once for each disturbance.
        det.markDisturbed()
        assertEquals(Consequence.RESTORED, det.evaluate(1.0))
        assertNull(det.evaluate(20.0))
        det.markDisturbed()
        // A round orbit at 1.4 is not the home orbit, so it does not count as restored.
        sc.watched().x = 1.4   // round but far from home: not restored
        sc.settleIntoOrbit(sc.watched())
        assertNull(det.evaluate(40.0))
    }

    @Test
    fun temperatureLeansHotInsideAndColdOutside() {
        val sc = Scenarios.sunFamily()
        val det = ConsequenceDetector(sc)
        assertEquals(0f, det.temperatureLean(), 0f)
        sc.watched().x = 0.85
        // Positive means hotter inside the home orbit and negative colder outside; x = 0.85 gives
        // 0.5 and x = 2 gives −1.
        assertEquals(0.5f, det.temperatureLean(), 1e-4f)
        sc.watched().x = 2.0
        assertEquals(-1f, det.temperatureLean(), 0f)
        // The Earth–Moon scene has no temperature lean at all.
        assertEquals(0f, ConsequenceDetector(Scenarios.earthMoon()).temperatureLean(), 0f)
    }

    @Test
    fun catchMarsSolvedAimHitsWhereAimingAtMarsNowMisses() {
        val marsStart = Math.toRadians(CatchMars.MARS_START_LEAD_DEG)
        val aim = CatchMars.solveAim(marsStart)
        // The solved launch angle leads Mars and hits within 0.06; aiming at where Mars starts
        // misses.
        assertTrue(CatchMars.simulateShot(aim, marsStart).isHit(0.06))
        assertTrue(!CatchMars.simulateShot(marsStart, marsStart).isHit(0.06))
    }
}
