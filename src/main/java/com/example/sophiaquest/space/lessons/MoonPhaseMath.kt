package com.example.sophiaquest.space.lessons

import kotlin.math.PI
import kotlin.math.cos

/**
 * Moon Mike — pure helpers for the Earth + Moon phase lesson.
 *
 * Conventions:
 *  - Angles in radians, elongation measured from "Moon between Earth and
 *    Sun" (= 0) going around a full circle of 2π.
 *  - Illuminated fraction = (1 − cos(elongation)) / 2, so 0 at new moon,
 *    1 at full moon, 0.5 at the quarters.
 *  - Phase windows are ⅛ turn wide, each centred on one of the eight phases.
 */
object MoonPhaseMath {

    enum class Phase(val spokenName: String) {
        NEW("a new moon — the sunny side is facing all the way away"),
        WAXING_CRESCENT("a waxing crescent — a thin little smile of sunshine"),
        FIRST_QUARTER("a first quarter moon — we see half of the sunny side"),
        WAXING_GIBBOUS("a waxing gibbous — almost all of the sunny side"),
        FULL("a full moon — the whole sunny side is facing us"),
        WANING_GIBBOUS("a waning gibbous — the sunny side is starting to turn away"),
        LAST_QUARTER("a last quarter moon — half of the sunny side again"),
        WANING_CRESCENT("a waning crescent — just a sliver of sunshine left"),
    }

    private const val TWO_PI = 2.0 * PI
    private const val EIGHTH = PI / 4.0

    /** Eight evenly-spaced windows, each centred on its named phase. */
    fun phaseAt(elongationRad: Double): Phase {
        // Kotlin % keeps the dividend's sign, so -π/2 % 2π is -π/2; adding 2π and taking % again
        // gives 3π/2.
        val norm = ((elongationRad % TWO_PI) + TWO_PI) % TWO_PI
        // shift by half a window so each bin is centred on its phase
        val idx = ((norm + EIGHTH / 2.0) / EIGHTH).toInt() % 8
        // Indexing relies on the declaration order of Phase, which runs NEW through
        // WANING_CRESCENT every ⅛ turn.
        return Phase.entries[idx]
    }

    /** 0..1 fraction of the Moon's disc that is sunlit from Earth's view. */
    fun illuminatedFraction(elongationRad: Double): Double =
        (1.0 - cos(elongationRad)) / 2.0

    /** True between new moon and full moon. */
    fun isWaxing(elongationRad: Double): Boolean {
        val norm = ((elongationRad % TWO_PI) + TWO_PI) % TWO_PI
        // Exactly π counts as waning, so full moon itself is not waxing.
        return norm < PI
    }
}
