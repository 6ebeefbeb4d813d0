package com.example.sophiaquest.space.sky

import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/** Pure, dependency-free sky math: JD, sidereal time, alt/az, and a small 3D
 *  camera helper set.
 *
 *  Convention: azimuth measured clockwise from geographic NORTH (0°=N, 90°=E).
 *  Unit direction: x=East, y=North, z=Up.
 *  cos(alt)*sin(az)=east, cos(alt)*cos(az)=north, sin(alt)=up. */
object AstroMath {

    /** Julian Date from epoch milliseconds (UTC). */
    fun julianDay(epochMillis: Long): Double = epochMillis / 86_400_000.0 + 2_440_587.5

    /** Greenwich Mean Sidereal Time in degrees, normalized to [0, 360). */
    fun gmstDeg(jd: Double): Double {
        // Days since J2000.0 (JD 2451545.0); t is the same interval in Julian centuries.
        val d = jd - 2_451_545.0
        val t = d / 36_525.0
        val gmst = (360.98564736629 * d + 280.46061837 + 0.000387933 * t * t - t * t * t / 38_710_000.0) % 360.0
        // Same sign fix as the hour angle: a negative remainder is shifted into [0, 360).
        return if (gmst < 0.0) 360.0 + gmst else gmst
    }

    /** Horizontal coordinates (alt, az) [deg] for an equatorial source (RA/Dec) at a site. */
    fun altAz(raDeg: Double, decDeg: Double, latDeg: Double, lonDeg: Double, jd: Double): Pair<Double, Double> {
        val lst = gmstDeg(jd) + lonDeg
        // Kotlin's % keeps the dividend's sign, so -30 % 360 is -30; adding 360 and taking % again
        // gives 330.
        val h = ((lst - raDeg) % 360.0 + 360.0) % 360.0       // local hour angle
        val hr = Math.toRadians(h)
        val dec = Math.toRadians(decDeg)
        val lat = Math.toRadians(latDeg)

        val sinAlt = sin(dec) * sin(lat) + cos(dec) * cos(lat) * cos(hr)
        // Rounding can push sinAlt slightly past ±1, which would make asin return NaN.
        val alt = asin(sinAlt.coerceIn(-1.0, 1.0))

        // Azimuth from North, clockwise (East = 90°).
        val y = sin(hr)
        val x = cos(hr) * sin(lat) - tan(dec) * cos(lat)
        val az = Math.toDegrees(atan2(y, x))
        // The atan2 above yields azimuth measured from south, positive westward; adding 180 turns
        // it clockwise from north. Example: latitude 45°, dec 0°, hour angle 0 gives x > 0, y = 0,
        // so az 0 becomes 180 (due south).
        val azFromNorth = ((az + 180.0) % 360.0 + 360.0) % 360.0

        return Math.toDegrees(alt) to azFromNorth
    }

    /** Unit world vector for (alt, az) in degrees. */
    private fun worldVec(altD: Double, azD: Double): Triple<Double, Double, Double> {
        val alt = Math.toRadians(altD)
        val az = Math.toRadians(azD)
        val ca = cos(alt)
        return Triple(ca * sin(az), ca * cos(az), sin(alt))
    }

    /** Components (right, up, forward) of (alt, az) in the camera frame of a
     *  view centered at (centerAlt, centerAz) [deg]. */
    private fun cameraFrame(
        altDeg: Double, azDeg: Double,
        centerAltDeg: Double, centerAzDeg: Double,
    ): Triple<Double, Double, Double> {
        val f = worldVec(centerAltDeg, centerAzDeg)
        val s = worldVec(altDeg, azDeg)

        // Horizontal right vector: camera x increases with az.
        var rx = f.second; var ry = -f.first; var rz = 0.0
        val rn = sqrt(rx * rx + ry * ry + rz * rz)
        // Looking straight up, forward has no horizontal part, so the right vector is zero and
        // can't be normalized.
        if (rn < 1e-9) {   // at the zenith: pick an arbitrary horizontal right
            rx = 1.0; ry = 0.0; rz = 0.0
        } else {
            rx /= rn; ry /= rn; rz /= rn
        }

        // Up = right × forward. Both are unit and perpendicular, so up is unit. Example: forward
        // North, right East, up (0, 0, 1).
        val ux = f.third * ry - f.second * rz
        val uy = f.first * rz - f.third * rx
        val uz = f.second * rx - f.first * ry

        val right = s.first * rx + s.second * ry + s.third * rz
        val up = s.first * ux + s.second * uy + s.third * uz
        val forward = s.first * f.first + s.second * f.second + s.third * f.third
        return Triple(right, up, forward)
    }

    /** Stereographic projection of (altD, azD) into camera space centered at (centerAlt, centerAz).
     *  Returns (x, y) (+x right, +y up), or null if too far behind the center. */
    fun project(
        altDeg: Double, azDeg: Double,
        centerAltDeg: Double, centerAzDeg: Double,
    ): Pair<Double, Double>? {
        val (right, up, forward) = cameraFrame(altDeg, azDeg, centerAltDeg, centerAzDeg)
        // Points more than about 87° from the center (cos 87° ≈ 0.05) are dropped; scale is 1 at
        // the center.
        if (forward <= 0.05) return null
        val scale = 2.0 / (1.0 + forward)
        return (scale * right) to (scale * up)
    }

    /** Gnomonic (tangent-plane) projection of (altD, azD) centered at (centerAlt, centerAz).
     *  Returns (x, y) (+x right, +y up), or null if behind the camera. */
    fun projectCamera(
        altDeg: Double, azDeg: Double,
        centerAltDeg: Double, centerAzDeg: Double,
    ): Pair<Double, Double>? {
        val (right, up, forward) = cameraFrame(altDeg, azDeg, centerAltDeg, centerAzDeg)
        // Cutoff at about 81° from the center, which keeps |x| and |y| below about 6.6.
        if (forward <= 0.15) return null
        return (right / forward) to (up / forward)
    }

    /** Angular separation between two (altDeg, azDeg) points (degrees). */
    fun angularSeparationDeg(alt1: Double, az1: Double, alt2: Double, az2: Double): Double {
        val a1 = Math.toRadians(alt1); val a2 = Math.toRadians(alt2)
        val dAz = Math.toRadians(az1 - az2)
        val cosSep = sin(a1) * sin(a2) + cos(a1) * cos(a2) * cos(dAz)
        return Math.toDegrees(acos(cosSep.coerceIn(-1.0, 1.0)))
    }

    /** Unit world vector (x=East, y=North, z=Up) for (alt, az) in degrees. */
    fun dirVec(altDeg: Double, azDeg: Double): Vec3 {
        val alt = Math.toRadians(altDeg)
        val az = Math.toRadians(azDeg)
        val ca = cos(alt)
        return Vec3(ca * sin(az), ca * cos(az), sin(alt))
    }

    /** Inverse of [dirVec]: world direction -> (alt, az) in degrees,
     *  azimuth measured clockwise from geographic north. */
    fun altAzOf(dir: Vec3): Pair<Double, Double> {
        val d = dir.normalized()
        val alt = Math.toDegrees(asin(d.z.coerceIn(-1.0, 1.0)))
        var az = Math.toDegrees(atan2(d.x, d.y))   // x=East, y=North
        if (az < 0.0) az += 360.0
        return alt to az
    }

    /** Rotate a world direction about the Up axis (+z). */
    fun rotateAboutUp(v: Vec3, deltaDeg: Double): Vec3 {
        val a = Math.toRadians(deltaDeg)
        val cos = cos(a); val sin = sin(a)
        // Positive deltaDeg turns East toward North, so azimuth decreases by deltaDeg.
        return Vec3(cos * v.x - sin * v.y, sin * v.x + cos * v.y, v.z)
    }

    /** Gnomonic projection of a world direction through an arbitrary camera
     *  frame [forward, right, up], driven by vector bases instead of (alt, az).
     *  Returns (x, y) in tangent-plane coords (+x right, +y up), or null behind the camera. */
    fun projectWithBasis(
        dir: Vec3, right: Vec3, up: Vec3, forward: Vec3,
    ): Pair<Double, Double>? {
        val f = dir.dot(forward)
        if (f <= 0.15) return null
        return (dir.dot(right) / f) to (dir.dot(up) / f)
    }
}
