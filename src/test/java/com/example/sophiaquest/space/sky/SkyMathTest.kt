/*
 * Checks AstroMath's time, coordinate and projection helpers and SkyAlignment's fitting of a model
 * sky onto observed directions, each against values that can be worked out by hand. Angles are in
 * degrees unless converted with Math.toRadians, and altAz takes right ascension, declination,
 * latitude, east longitude and Julian Day in that order.
 */
package com.example.sophiaquest.space.sky

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SkyMathTest {

    private fun assertVec(e: Vec3, a: Vec3, tol: Double = 1e-9) {
        assertEquals(e.x, a.x, tol); assertEquals(e.y, a.y, tol); assertEquals(e.z, a.z, tol)
    }

    @Test
    fun julianDayAndSiderealTimeAtJ2000() {
        // This millisecond count from the epoch is J2000.0, which is Julian Day 2451545.0 exactly.
        val j2000 = 946_728_000_000L   // 2000-01-01T12:00:00Z
        assertEquals(2_451_545.0, AstroMath.julianDay(j2000), 1e-9)
        assertEquals(280.46061837, AstroMath.gmstDeg(2_451_545.0), 1e-6)
        // one sidereal day later the sky has turned once: gmst back in [0, 360)
        val g = AstroMath.gmstDeg(2_451_545.0 - 1.0)
        // A solar day earlier, GMST is 0.98564736629° less, the daily excess of the sky's turn
        // over 360°.
        assertEquals(280.46061837 - 0.98564736629, g, 1e-6)
    }

    @Test
    fun altAzOfThePoleAndOfAStarOnTheMeridian() {
        val jd = 2_451_545.0
        // The celestial pole (dec 90) stands at the observer's latitude, 52°.
        val (poleAlt, _) = AstroMath.altAz(0.0, 90.0, 52.0, 13.0, jd)
        assertEquals(52.0, poleAlt, 1e-9)
        // Local sidereal time is GMST plus east longitude; a star whose right ascension equals it
        // is on the meridian, at altitude 90 − 52 + 0 = 38 and due south.
        val lst = AstroMath.gmstDeg(jd) + 13.0
        val (alt, az) = AstroMath.altAz(lst, 0.0, 52.0, 13.0, jd)
        assertEquals(38.0, alt, 1e-9)
        assertEquals(180.0, az, 1e-9)   // due south
        // A right ascension 90° past the local sidereal time gives an hour angle of −90°, due
        // east.
        val (_, eastAz) = AstroMath.altAz(lst + 90.0, 0.0, 52.0, 13.0, jd)   // six hours before transit
        assertEquals(90.0, eastAz, 1e-6)
    }

    @Test
    fun projectionsPutTheCentreAtTheOriginAndDropWhatIsBehind() {
        // The view centre projects to the origin, and a point 10° off-centre lands at tan 10°, to
        // the right for azimuth and upward for altitude.
        val c = AstroMath.project(30.0, 120.0, 30.0, 120.0)!!
        assertEquals(0.0, c.first, 1e-12); assertEquals(0.0, c.second, 1e-12)
        val right = AstroMath.projectCamera(0.0, 10.0, 0.0, 0.0)!!
        assertEquals(Math.tan(Math.toRadians(10.0)), right.first, 1e-9)
        val up = AstroMath.projectCamera(10.0, 0.0, 0.0, 0.0)!!
        assertEquals(Math.tan(Math.toRadians(10.0)), up.second, 1e-9)
        // A point 180° behind the centre gives null, and projectCamera already rejects 85°
        // off-axis.
        assertNull(AstroMath.project(0.0, 180.0, 0.0, 0.0))
        assertNull(AstroMath.projectCamera(0.0, 85.0, 0.0, 0.0))
        assertEquals(90.0, AstroMath.angularSeparationDeg(0.0, 0.0, 90.0, 0.0), 1e-9)
    }

    @Test
    fun directionVectorsRoundTripAndTurnAboutUp() {
        // dirVec and altAzOf invert each other; azimuth 90 on the horizon is the +x axis.
        val (alt, az) = AstroMath.altAzOf(AstroMath.dirVec(25.0, 300.0))
        assertEquals(25.0, alt, 1e-9); assertEquals(300.0, az, 1e-9)
        assertVec(Vec3(1.0, 0.0, 0.0), AstroMath.dirVec(0.0, 90.0))
        // Turning by +30° about up moves azimuth 90 to 60.
        val (_, turned) = AstroMath.altAzOf(AstroMath.rotateAboutUp(AstroMath.dirVec(0.0, 90.0), 30.0))
        assertEquals(60.0, turned, 1e-9)
        // With the x, y and z axes as the basis, the result is x over the forward component: 0.1 /
        // 1.
        val p = AstroMath.projectWithBasis(Vec3(0.1, 0.0, 1.0), Vec3(1.0, 0.0, 0.0), Vec3(0.0, 1.0, 0.0), Vec3(0.0, 0.0, 1.0))!!
        assertEquals(0.1, p.first, 1e-12)
    }

    @Test
    fun alignmentRotationsMapModelDirectionsOntoObservedRays() {
        val m1 = AstroMath.dirVec(20.0, 100.0); val o1 = AstroMath.dirVec(25.0, 110.0)
        // The single-star solution maps the model direction exactly onto the observed one.
        assertVec(o1, SkyAlignment.solveOne(m1, o1).rotation.rotate(m1))
        // Opposite vectors still yield a valid half turn.
        val opposite = Quat.between(Vec3(1.0, 0.0, 0.0), Vec3(-1.0, 0.0, 0.0))
        assertVec(Vec3(-1.0, 0.0, 0.0), opposite.rotate(Vec3(1.0, 0.0, 0.0)))
        // a rigid turn of the sky is recovered from two stars, roll included
        val q = Quat.between(Vec3(0.0, 1.0, 0.0), AstroMath.dirVec(10.0, 40.0))
        val m2 = AstroMath.dirVec(50.0, 200.0)
        // Two star pairs made by an arbitrary rotation q recover q, which is then checked on a
        // third direction.
        val c = SkyAlignment.solveTwo(m1, q.rotate(m1), m2, q.rotate(m2))
        val m3 = AstroMath.dirVec(-5.0, 330.0)
        assertVec(q.rotate(m3), c.rotation.rotate(m3), 1e-6)
        // the tangent-plane scale that restores a 10° separation
        val t = Math.tan(Math.toRadians(5.0)) * 1.25
        assertEquals(1.25, SkyAlignment.solveScale(-t to 0.0, t to 0.0, Math.toRadians(10.0)), 1e-6)
    }
}
