package com.example.sophiaquest.space.physics

/**
 * Watches the player's body and fires a single, once-per-state [Consequence]
 * message when it enters a disaster zone. Re-fires only after the state has
 * cleared and [cooldown] has passed, so the message isn't spammed every frame.
 *
 * Detection uses [OrbitalMath] facts (specific energy, eccentricity) and
 * distance.
 */
class ConsequenceDetector(
    private val scenario: Scenario,
    private val cooldown: Double = 6.0,
) {
    private val active = mutableSetOf<Consequence>()
    private val lastFired = mutableMapOf<Consequence, Double>()
    private var disturbed = false

    /** Baseline "home" radius — taken from the scenario's initial state. */
    private val r0: Double =
        run {
            // r0 is fixed at construction from the scenario's initial state. reset() does not
            // recompute it.
            val s = scenario.initialStateOf(scenario.watchedId)
            val a = scenario.initialStateOf(scenario.attractorId)
            kotlin.math.hypot(s.x - a.x, s.y - a.y)
        }

    /** Call when the player drags / flings — this is what makes an orbit wobble. */
    fun markDisturbed() {
        disturbed = true
    }

    fun reset() {
        active.clear()
        lastFired.clear()
        disturbed = false
    }

    /**
     * Evaluate the current state. Returns a newly-triggered consequence, or
     * null if nothing new happened this frame. [nowSeconds] is the current time
     * in seconds.
     */
    fun evaluate(nowSeconds: Double): Consequence? {
        val w = scenario.watched()
        val a = scenario.attractor()
        // A kinematic watched body reports nothing. The active set and the disturbed flag are left
        // untouched until a later frame.
        if (w.kinematic) return null

        val r = w.distanceTo(a)
        val eps = OrbitalMath.specificEnergy(w, a)
        val ecc = OrbitalMath.eccentricity(w, a)

        val current = mutableSetOf<Consequence>()
        when {
            // Only the first matching branch applies. A crash also outranks escape or lost, and
            // hot, cold and wobbly are judged only for bound orbits.
            r < scenario.crashRadius -> current.add(Consequence.CRASHED)
            r > scenario.worldBound -> current.add(Consequence.LOST)
            eps >= 0.0 -> current.add(Consequence.ESCAPED) // non-negative energy → escape
            else -> {
                // Bound orbit — decide hot/cold/wobbly.
                scenario.hotRadius?.let { if (r < it) current.add(Consequence.TOO_HOT) }
                scenario.coldRadius?.let { if (r > it) current.add(Consequence.TOO_COLD) }
                if (ecc > WOBBLY_ECC) current.add(Consequence.WOBBLY)
            }
        }

        // Disturbed-then-settled → a single RESTORED cue.
        val nowCalm = current.isEmpty()
        // RESTORED needs no other consequence this frame, a prior markDisturbed, and an orbit both
        // round and within 15% of r0. For example, with r0 = 1.0, r must lie between 0.85 and
        // 1.15.
        if (nowCalm && disturbed && ecc < RESTORED_ECC &&
            kotlin.math.abs(r - r0) < r0 * RESTORED_TOLERANCE
        ) {
            current.add(Consequence.RESTORED)
        }

        // Forget consequences that are no longer true so they can fire again
        // on re-entry, once their cooldown has passed.
        active.retainAll(current)

        // Fire the first consequence that is newly present and off cooldown.
        for (c in current) {
            if (c in active) continue
            val last = lastFired[c]
            if (last != null && nowSeconds - last < cooldown) continue
            active.add(c)
            lastFired[c] = nowSeconds
            // Clearing disturbed means RESTORED fires once per disturbance.
            if (c == Consequence.RESTORED) disturbed = false
            return c
        }
        return null
    }

    /**
     * "Too hot / too cold" isn't a point — it's a smooth lean. Returns a value
     * in [-1, 1] for the live temperature bar: negative = leaning cold (drifting
     * out), positive = leaning hot (drifting in), 0 = exactly at the home radius
     * or no hot/cold radii in this scenario.
     */
    fun temperatureLean(): Float {
        val hot = scenario.hotRadius ?: return 0f
        val cold = scenario.coldRadius ?: return 0f
        val r = scenario.watched().distanceTo(scenario.attractor())
        return when {
            // hot zone: below comfy
            r < r0 -> ((r0 - r) / (r0 - hot)).coerceIn(0.0, 1.0).toFloat()
            // cold zone: above comfy
            r > r0 -> -((r - r0) / (cold - r0)).coerceIn(0.0, 1.0).toFloat()
            else -> 0f
        }
    }

    companion object {
        /** Eccentricity above which the orbit reads as "wobbly". */
        const val WOBBLY_ECC = 0.40

        /** After a disturbance, an orbit this round counts as restored. */
        const val RESTORED_ECC = 0.15
        const val RESTORED_TOLERANCE = 0.15
    }
}
