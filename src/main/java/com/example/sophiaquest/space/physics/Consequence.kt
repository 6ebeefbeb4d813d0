package com.example.sophiaquest.space.physics

/**
 * The things physics can DO to your body, turned into messages instead of
 * penalties. Each is reached by a genuine orbital state.
 */
enum class Consequence {
    /** Energy is no longer negative — a fly-by that will never return. */
    ESCAPED,
    /** Fell inside the crash radius of the body it was orbiting. */
    CRASHED,
    /** Thrown out beyond the edge of the world. */
    LOST,
    /** Drifted inside the scenario's hot radius — too hot. */
    TOO_HOT,
    /** Drifted outside the scenario's cold radius — too cold. */
    TOO_COLD,
    /** The orbit has drifted off round — a visible wobble. */
    WOBBLY,
    /** The disturbed orbit is round again (a gentle cue, not a penalty). */
    RESTORED,
}
