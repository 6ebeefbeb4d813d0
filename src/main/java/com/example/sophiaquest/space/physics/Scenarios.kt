package com.example.sophiaquest.space.physics

import kotlin.math.sqrt

/** The scenario catalogue. */
object Scenarios {

    const val EARTH_MOON = "earth_moon"
    const val SUN_FAMILY = "sun_family"

    /**
     * Earth + Moon as a two-body system orbiting their barycentre (Earth is *not*
     * fixed at the origin). Both start on circular orbits at the same angular speed.
     */
    fun earthMoon(): Scenario {
        // Moon mass in Earth masses; total mass M = 1.0123.
        val mu = 0.0123
        val M = 1.0 + mu
        // Kepler's third law with GM = 4π²·M at separation 1: ω = √(GM) = 2π·√1.0123 ≈ 6.32 rad
        // per unit time.
        val omega = 2 * Math.PI * sqrt(M)   // angular speed of the pair at separation 1
        // Each body's distance from the barycentre is inverse to its mass: 1/1.0123 ≈ 0.988 and
        // 0.0123/1.0123 ≈ 0.0122, summing to separation 1.
        val rMoon = 1.0 / M                  // distance from barycentre
        val rEarth = mu / M
        val bodies = listOf(
            Body("earth", "Earth", mass = 1.0, x = -rEarth, y = 0.0, vx = 0.0, vy = -omega * rEarth, attracts = true, drawRadius = 44f),
            Body("moon", "Moon", mass = mu, x = rMoon, y = 0.0, vx = 0.0, vy = omega * rMoon, attracts = true, drawRadius = 20f),
        )
        return Scenario(
            id = EARTH_MOON,
            title = "Earth & Moon",
            bodies = bodies,
            stepSize = 1.0 / 1000.0,
            timeScale = 0.125,
            viewSpan = 3.2,
            watchedId = "moon",
            attractorId = "earth",
            draggableIds = setOf("moon"),
            minDropRadius = 0.30,
            maxDropRadius = 1.5,
            worldBound = 4.0,
            crashRadius = 0.12,
        )
    }

    /**
     * The Sun's family: a kinematic Sun at the origin with Mercury, Venus, Earth and
     * Mars on circular orbits at their radii in AU. Planets don't attract each other.
     */
    fun sunFamily(): Scenario {
        /** A non-attracting planet of [massEarths] Earth-masses on a circular orbit of radius [r] about a 1-M☉ Sun. */
        fun planet(id: String, name: String, r: Double, drawRadius: Float, massEarths: Double): Body {
            // Circular speed about a 1-mass Sun; at r = 1 this is 2π ≈ 6.28, one orbit per unit
            // time.
            val v = OrbitalMath.circularSpeed(r)
            return Body(id, name,
                mass = massEarths * 3e-6,
                x = r, y = 0.0,
                vx = 0.0, vy = v,
                attracts = false, drawRadius = drawRadius)
        }
        // Kinematic, so the Sun never moves even though the planets are not pulled by each other.
        val sun = Body("sun", "Sun",
            mass = 1.0,
            x = 0.0, y = 0.0, vx = 0.0, vy = 0.0,
            attracts = true, drawRadius = 40f, kinematic = true)
        val bodies = listOf(
            sun,
            planet("mercury", "Mercury", 0.39, 10f, 0.055),
            planet("venus",   "Venus",   0.72, 16f, 0.815),
            planet("earth",   "Earth",   1.0,  18f, 1.0),
            planet("mars",    "Mars",    1.52, 13f, 0.107))
        return Scenario(
            id = SUN_FAMILY,
            title = "The Sun's Family",
            bodies = bodies,
            stepSize = 1.0 / 2000.0,
            timeScale = 1.0 / 24.0,
            viewSpan = 3.6,
            watchedId = "earth",
            attractorId = "sun",
            draggableIds = setOf("mercury", "venus", "earth", "mars"),
            minDropRadius = 0.3,
            maxDropRadius = 2.2,
            worldBound = 4.5,
            crashRadius = 0.12,
            hotRadius = 0.7,
            coldRadius = 1.4,
        )
    }

    /**
     * Any unknown id falls back to the Earth–Moon scenario rather than failing.
     */
    fun byId(id: String): Scenario = when (id) {
        EARTH_MOON    -> earthMoon()
        SUN_FAMILY    -> sunFamily()
        else          -> earthMoon()
    }
}
