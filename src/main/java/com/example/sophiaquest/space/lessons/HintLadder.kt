package com.example.sophiaquest.space.lessons

/**
 * The read-the-room hint escalator, as a pure, JVM-testable class.
 *
 * Callers use [miss] / [reset] and read [showAimHint] / [captureRadius] /
 * [misses] to drive the UI.
 *
 * **Forgiveness ladder** ([captureRadius]):
 *  - miss 0 → tight  (0.06)
 *  - miss 1 → 0.10
 *  - miss 2 → 0.14  (the aim hint shows from here)
 *  - miss 3+ → 0.20
 */
class HintLadder {

    /**
     * The count only grows through miss() and drops only through reset(); it has no upper cap.
     */
    var misses: Int = 0
        private set

    /** Player just failed an attempt — escalate the ladder by one rung. */
    fun miss() {
        misses += 1
    }

    /** New station / level / retry — wipe the rung so the next failure is rung-0. */
    fun reset() {
        misses = 0
    }

    /** True once the aim hint should be shown. */
    val showAimHint: Boolean get() = misses >= 2

    /** Capture-radius for the current rung. */
    val captureRadius: Double
        get() = when {
            // Using <= rather than == means a count at zero or below still maps to the tightest
            // radius.
            misses <= 0 -> 0.06
            misses == 1 -> 0.10
            misses == 2 -> 0.14
            else -> 0.20
        }
}
