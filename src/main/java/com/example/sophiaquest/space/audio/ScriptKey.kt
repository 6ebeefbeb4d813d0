/*
 * Holds the fixed spoken text for each Space lesson moment, grouped by lesson, plus the home
 * tiles. Code refers to a line by its constant, and speaking a key says its text, so rewording a
 * string only changes what is heard. Renaming a constant breaks every reference to it.
 */
package com.example.sophiaquest.space.audio

/**
 * The Space lessons' spoken lines, one for each moment a lesson narrates. `Narrator.speak(key)`
 * speaks [line].
 */
enum class ScriptKey(val line: String) {
    // Orbits
    ORBITS_INTRO("Here is the Sun, and here is our Earth going around it. Let's watch!"),
    ORBITS_YEAR_DONE("Earth went all the way around the Sun. That is one whole year!"),
    ORBITS_FAST("Whoosh! The magic clock makes the years zoom by."),
    /**
     * Spoken alongside the Orbits lesson's marker on Earth; the wording assumes a gold dot is
     * shown.
     */
    ORBITS_SPIN_MARKER("See the gold dot on Earth? Earth spins as it goes, and each spin is one day."),

    // Day and night
    DAYNIGHT_INTRO("Spin the Earth with your finger. Where the Sun shines, it is daytime."),
    DAYNIGHT_SUNRISE("Good morning! The Sun is coming up over our house."),
    DAYNIGHT_SUNSET("The Sun is going down. Good night, house!"),
    /**
     * The wording promises three sunrises, so it fits only if the lesson finishes after that many.
     */
    DAYNIGHT_DONE("Three sunrises! Day and night come from the Earth spinning."),

    // Moon phases
    MOON_INTRO("Drag the Moon around our Earth and see how its shape changes."),
    MOON_CYCLE_DONE("You took the Moon all the way around. That is a whole month of Moon shapes!"),

    // Rocket: gravity turn, then catch Mars
    ROCKET_A_INTRO("Tilt the rocket, then launch it. Let's see where it goes!"),
    ROCKET_A_ORBIT("Wow, the rocket is in orbit! It keeps falling around the Earth."),
    /**
     * The counterpart of ROCKET_A_ORBIT, for a launch that falls back instead of orbiting.
     */
    ROCKET_A_HOP("A little hop, and down it comes. Try tilting the rocket further."),
    ROCKET_B_INTRO("Mars keeps moving. Aim the rocket where Mars is going to be."),
    ROCKET_B_HINT("See the yellow ring? Try aiming the rocket there."),
    ROCKET_B_SUCCESS("You caught Mars! What a trip!"),
    /**
     * The wording suggests another try, so the lesson is expected to let the child aim again.
     */
    ROCKET_B_MISS_GHOST("So close! Mars moved on. Let's try again."),

    // Sandbox
    SANDBOX_EARTH_MOON_INTRO("Here are the Earth and the Moon. Grab the Moon and see what happens!"),
    SANDBOX_SUN_INTRO("Here is the Sun with its planets. Grab a planet and move it."),
    SANDBOX_GRABBED("You've got it! Let go wherever you like."),
    SANDBOX_NEW_ORBIT("A brand new orbit! Watch it go around."),
    /**
     * Shared by both sandbox scenes rather than having one key for each.
     */
    PUT_IT_BACK("Let's put everything back where it started."),

    // Sandbox consequences
    CONSEQUENCE_ESCAPED("Whoosh! It went so fast that it flew away."),
    CONSEQUENCE_CRASHED("Sizzle! It came too close and crashed."),
    CONSEQUENCE_LOST("It drifted far off into space."),
    CONSEQUENCE_TOO_HOT("So close to the Sun! It is very hot there."),
    CONSEQUENCE_TOO_COLD("So far from the Sun! It is very cold there."),
    CONSEQUENCE_WOBBLY("What a wobbly, stretched-out path!"),
    /**
     * The only consequence line about a good outcome; the other six describe something going
     * wrong.
     */
    CONSEQUENCE_RESTORED("You fixed it! Back in a steady orbit."),

    // Space home tiles
    HOME_SANDBOX("The Idea Box! Move the Moon and the planets and see what happens."),
    HOME_ORBITS("Orbits! Watch the Earth go around the Sun."),
    HOME_DAYNIGHT("Day and night! Spin the Earth and see the Sun come up."),
    HOME_MOON("Moon shapes! Take the Moon around the Earth."),
    HOME_ROCKET("Rockets! Launch a rocket and fly to Mars."),
    HOME_SKY("The sky! See where the Sun, the Moon and the planets are right now."),
    HOME_GROWN_UPS("Space settings, for grown-ups."),
}
