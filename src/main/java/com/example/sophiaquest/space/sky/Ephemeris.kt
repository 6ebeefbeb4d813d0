package com.example.sophiaquest.space.sky

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * On-device ephemeris.
 *
 * - **Planets / Sun:** mean heliocentric Keplerian orbital elements with linear per-century
 *   rates, converted to geocentric equatorial RA/Dec at a given instant.
 * - **Moon:** leading periodic terms of its ecliptic longitude and latitude, converted to RA/Dec
 *   through the same obliquity rotation.
 */
internal object Ephemeris {
    /**
     * Held fixed, not advanced with time, for both planets and the Moon.
     */
    private const val OBLIQUITY_DEG = 23.43928 // mean obliquity of the ecliptic, J2000

    /**
     * Zero at J2000.0; one century is 36525 days, so JD 2488070.0 gives t = 1.0.
     */
    private fun centuries(jd: Double): Double = (jd - 2451545.0) / 36525.0 // Julian centuries, J2000

    /**
     * Kotlin % keeps the sign of x, so −10 % 360 is −10; adding 360 and taking % again yields 350,
     * always in 0 until 360.
     */
    private fun norm360(x: Double): Double = ((x % 360.0) + 360.0) % 360.0

    /** Planetary mean elements: a (au), e, i (deg), L, w (longitude of perihelion, deg),
     *  o (longitude of ascending node, deg), and their per-century rates. */
    enum class Planet(
        val a: Double, val e: Double, val i: Double, val l: Double, val w: Double, val o: Double,
        val aDot: Double, val eDot: Double, val iDot: Double, val lDot: Double, val wDot: Double, val oDot: Double,
    ) {
        MERCURY(0.38709927, 0.20563593, 7.00497902, 252.2503235, 77.45779628, 48.33076593,
            3.7e-7, 1.906e-5, -0.00594749, 149472.67411175, 0.16047689, -0.12534081),
        VENUS(0.72333566, 0.00677672, 3.39467605, 181.9790995, 131.60246718, 76.67984255,
            3.9e-6, -4.107e-5, -0.0007889, 58517.81538729, 0.00268329, -0.27769418),
        /**
         * Earth's node is 0 with zero rate, so its orbit is placed by ϖ alone.
         */
        EARTH(1.00000261, 0.01671123, -1.531e-5, 100.46457166, 102.93768193, 0.0,
            5.62e-6, -4.392e-5, -0.01294668, 35999.37244981, 0.32327364, 0.0),
        MARS(1.52371034, 0.0933941, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
            1.847e-5, 7.882e-5, -0.00813131, 19140.30268499, 0.44441088, -0.29257343),
        JUPITER(5.202887, 0.04838624, 1.30439695, 34.39644051, 14.72847983, 100.47390909,
            -0.00011607, -0.00013253, -0.00183714, 3034.74612775, 0.21252668, 0.20469106),
        SATURN(9.53667594, 0.05386179, 2.48599187, 49.95424423, 92.59887831, 113.66242448,
            -0.0012506, -0.00050991, 0.00193609, 1222.49362201, -0.41897216, -0.28867794),
        URANUS(19.18916464, 0.04725744, 0.77263783, 313.23810451, 170.9542763, 74.01692503,
            -0.00196176, -4.397e-5, -0.00242939, 428.48202785, 0.40805281, 0.04240589),
        NEPTUNE(30.06992276, 0.00859048, 1.77004347, -55.12002969, 44.96476227, 131.78422574,
            0.00026291, 5.105e-5, 0.00035372, 218.45945325, -0.32241464, -0.00508664),
    }

    /** Heliocentric ecliptic position (au) for [p] at [jd], from its Kepler orbit. */
    private fun heliocentric(p: Planet, jd: Double): Triple<Double, Double, Double> {
        val t = centuries(jd)
        val a = p.a + p.aDot * t
        val e = p.e + p.eDot * t
        val i = Math.toRadians(p.i + p.iDot * t)
        val l = p.l + p.lDot * t
        val varpiDeg = p.w + p.wDot * t
        val ascDeg = p.o + p.oDot * t

        // The elements give the longitude of perihelion ϖ, so the argument of perihelion is ω = ϖ
        // − Ω; for Mars at t = 0 that is −23.94 − 49.56 = −73.50°.
        val wDeg = varpiDeg - ascDeg
        val argPeri = Math.toRadians(wDeg)
        // Mean anomaly M = L − ϖ, normalised first so the fold below sees 0..360.
        val mDeg = norm360(l - varpiDeg)
        val node = Math.toRadians(ascDeg)

        // Solve Kepler's equation by Newton iteration, with M taken in -180..180°.
        val m = Math.toRadians(if (mDeg > 180) mDeg - 360 else mDeg)
        var ecc = m + e * sin(m)
        // Newton's method on E − e·sin E = M, starting from M + e·sin M; eight steps are a fixed
        // count with no convergence test, ample for the small eccentricities listed here.
        repeat(8) { ecc -= (ecc - e * sin(ecc) - m) / (1 - e * cos(ecc)) }

        val xOrb = a * (cos(ecc) - e)
        val yOrb = a * sqrt(1 - e * e) * sin(ecc)

        // Orbital plane → ecliptic: rotate by ω (in-plane), i (about line of nodes), Ω.
        val cw = cos(argPeri); val sw = sin(argPeri)
        val co = cos(node); val so = sin(node)
        val ci = cos(i); val si = sin(i)
        val x = (cw * co - sw * so * ci) * xOrb + (-sw * co - cw * so * ci) * yOrb
        val y = (cw * so + sw * co * ci) * xOrb + (-sw * so + cw * co * ci) * yOrb
        val z = (sw * si) * xOrb + (cw * si) * yOrb
        return Triple(x, y, z)
    }

    /** Ecliptic (x, y, z) → equatorial RA/Dec (degrees). */
    private fun eclipticToRaDec(x: Double, y: Double, z: Double): Pair<Double, Double> {
        val eps = Math.toRadians(OBLIQUITY_DEG)
        val xe = x
        // Rotation about the x axis (the equinox direction) by the obliquity; x is unchanged.
        val ye = cos(eps) * y - sin(eps) * z
        val ze = sin(eps) * y + cos(eps) * z
        val ra = norm360(Math.toDegrees(atan2(ye, xe)))
        // Dividing by the vector length lets non-unit inputs (au vectors) work; the clamp keeps
        // rounding from pushing asin outside −1..1.
        val dec = Math.toDegrees(asin((ze / sqrt(xe * xe + ye * ye + ze * ze)).coerceIn(-1.0, 1.0)))
        return ra to dec
    }

    /** Geocentric equatorial RA/Dec (degrees) of [p] at [jd]. */
    fun planetRaDec(p: Planet, jd: Double): Pair<Double, Double> {
        val (px, py, pz) = heliocentric(p, jd)
        // Heliocentric minus Earth's heliocentric gives the geocentric vector; light-time and
        // aberration are not applied.
        val (ex, ey, ez) = heliocentric(Planet.EARTH, jd)
        return eclipticToRaDec(px - ex, py - ey, pz - ez)
    }

    /** Sun's geocentric equatorial RA/Dec (degrees) at [jd]. */
    fun sunRaDec(jd: Double): Pair<Double, Double> {
        val (ex, ey, ez) = heliocentric(Planet.EARTH, jd)
        // The Sun sits at the negation of Earth's heliocentric vector.
        return eclipticToRaDec(-ex, -ey, -ez)
    }

    /** Sun's ecliptic longitude (degrees, 0..360) at [jd] — Earth's heliocentric
     *  longitude plus 180. */
    fun sunEclipticLongitudeDeg(jd: Double): Double {
        val (ex, ey, _) = heliocentric(Planet.EARTH, jd)
        // Negating x and y is the same as adding 180° to Earth's longitude, without a separate
        // wrap.
        return norm360(Math.toDegrees(atan2(-ey, -ex)))
    }

    /** Angular separation (degrees) between [p] and the Sun at [jd]. */
    fun sunSeparationDeg(p: Planet, jd: Double): Double {
        val (ra1, dec1) = planetRaDec(p, jd)
        val (ra2, dec2) = sunRaDec(jd)
        val a1 = Math.toRadians(dec1)
        val a2 = Math.toRadians(dec2)
        // Spherical law of cosines on RA/Dec; the clamp protects acos from rounding just past ±1
        // when the bodies nearly coincide or are opposite.
        val cosSep = sin(a1) * sin(a2) + cos(a1) * cos(a2) * cos(Math.toRadians(ra1 - ra2))
        return Math.toDegrees(kotlin.math.acos(cosSep.coerceIn(-1.0, 1.0)))
    }

    /** Moon's ecliptic longitude (degrees, 0..360) at [jd], from its leading periodic terms. */
    fun moonEclipticLongitudeDeg(jd: Double): Double {
        val t = centuries(jd)
        val lp = norm360(218.3164477 + 481267.88123421 * t) // L'
        val mp = Math.toRadians(norm360(134.9633964 + 477198.8675055 * t)) // M'
        val m = Math.toRadians(norm360(357.5291092 + 35999.0502909 * t)) // M
        val d = Math.toRadians(norm360(297.8501921 + 445267.1114034 * t)) // D
        val f = Math.toRadians(norm360(93.2720950 + 483202.0175233 * t)) // F
        // Series terms are in degrees and added to L' before the final wrap.
        return norm360(
            lp + 6.289 * sin(mp)
                + 1.274 * sin(2 * d - mp) + 0.658 * sin(2 * d) - 0.186 * sin(m)
                + 0.214 * sin(2 * mp) - 0.114 * sin(2 * f),
        )
    }

    /** Geocentric equatorial RA/Dec (degrees) of the Moon at [jd]: ecliptic longitude above,
     *  plus the leading latitude terms, converted through the same obliquity. */
    fun moonRaDec(jd: Double): Pair<Double, Double> {
        val t = centuries(jd)
        val lambda = Math.toRadians(moonEclipticLongitudeDeg(jd))
        // These arguments repeat the ones computed in moonEclipticLongitudeDeg and must stay in
        // step with them.
        val f = Math.toRadians(norm360(93.2720950 + 483202.0175233 * t))
        val mp = Math.toRadians(norm360(134.9633964 + 477198.8675055 * t))
        val beta = Math.toRadians(
            5.128 * sin(f) + 0.281 * sin(mp + f) - 0.280 * sin(f - mp),
        )
        // Ecliptic (λ, β) unit vector → equatorial via the same obliquity rotation as the planets.
        val x = cos(beta) * cos(lambda)
        val y = cos(beta) * sin(lambda)
        val z = sin(beta)
        return eclipticToRaDec(x, y, z)
    }

    /** Moon's elongation east of the Sun (radians, 0..2π). */
    fun moonElongationRad(jd: Double): Double =
        Math.toRadians(norm360(moonEclipticLongitudeDeg(jd) - sunEclipticLongitudeDeg(jd)))
}
