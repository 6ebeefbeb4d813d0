package com.example.sophiaquest.space.sky

import org.junit.Assert.assertEquals
import org.junit.Test

class SkyProjectionTest {

    /**
     * The Sun at 2024-06-21 12:00 UTC seen from London (51.5074° N, 0.1278° W). Expected values
     * worked by hand from the Astronomical Almanac's low-precision Sun (n = JD − 2451545 = 8938:
     * L = 280.460 + 0.9856474 n, g = 357.528 + 0.9856003 n, λ = L + 1.915 sin g + 0.020 sin 2g
     * = 90.604° of date), taken back to the J2000 equinox of the ephemeris' elements by the general
     * precession (5029.0966″ a century: −0.342°) and to the equator by ε = 23.4393°; then the
     * sidereal time (GMST 90.177°, hour angle −0.237°) and the spherical triangle of the horizon.
     * The noon altitude agrees with 90 − 51.51 + 23.44.
     */
    @Test
    fun theSunAtLondonOnMidsummerNoonStandsHighInTheSouth() {
        // A Unix time at 12:00 UTC gives a whole Julian day.
        val jd = AstroMath.julianDay(1_718_971_200_000L)
        assertEquals(2_460_483.0, jd, 1e-9)
        val (ra, dec) = Ephemeris.sunRaDec(jd)
        assertEquals(90.286, ra, 0.02)
        assertEquals(23.439, dec, 0.01)
        val (alt, az) = AstroMath.altAz(ra, dec, 51.5074, -0.1278, jd)
        assertEquals(61.931, alt, 0.02)
        // The hour angle of −0.237° puts the Sun just before transit, so its azimuth is a little
        // under 180.
        assertEquals(179.538, az, 0.05)
        // Looking due south 30° up, the Sun is a little left of the middle (east) and well above it.
        val (x, y) = AstroMath.project(alt, az, 30.0, 180.0)!!
        assertEquals(-0.0041, x, 0.001)
        assertEquals(0.5722, y, 0.001)
    }
}
