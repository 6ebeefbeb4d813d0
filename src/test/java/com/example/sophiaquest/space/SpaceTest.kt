/*
 * Drives the Space screens end to end in MainActivity: each test turns the space module on, opens
 * Space from the hub and then one of its tiles, and acts through clicks, drags and slider actions.
 * The main clock is held, so play() lets pending coroutines and database work settle and then runs
 * 16 ms frames, and until() repeats single frames up to 200 times until a condition holds.
 * Positions on the canvases are worked out from the bounds of nearby buttons and tabs plus fixed
 * dp margins. Results are read back from the repository as stickers and stored settings, and from
 * what the screen shows.
 */
package com.example.sophiaquest.space

import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.example.sophiaquest.AppData
import com.example.sophiaquest.MainActivity
import com.example.sophiaquest.ONBOARDED
import com.example.sophiaquest.WAIT
import com.example.sophiaquest.repository
import com.example.sophiaquest.screenshot
import com.example.sophiaquest.space.physics.CatchMars
import com.example.sophiaquest.space.physics.Scenarios
import com.example.sophiaquest.space.theme.SpaceNight
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth
import com.example.sophiaquest.waitUntilObserved
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Space jobs, from the hub through Space home, on the test's frame clock. A paused clock lays
 * out only in its frames, so the screen is tall enough that nothing needs scrolling.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1200dp")
class SpaceTest {

    /**
     * Not a rule by itself: the chain below runs AppData outside it, so the stored rows, including
     * ar_offset_w, exist before the activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppData(ONBOARDED, "ar_offset_w" to "0.9")).around(compose)

    @Test
    fun inTheSandboxAPlanetPulledOutOfOrbitOverheatsGoesBackAndFixingAnOrbitEarnsTheSticker() {
        open("Idea Box")
        tap("☀️🪐")
        // Earth starts at world point (1, 0); the path bends through (1, 0.25) and drops it at
        // (0.5, 0), half its distance from the Sun.
        drag(listOf(sandbox(1.0, 0.0), sandbox(1.0, 0.25), sandbox(0.5, 0.0))) // Earth, dropped close to the Sun
        play(200)
        compose.onNodeWithText("Too hot! 🥵").assertExists()
        // Dragging it back to distance 1 counts as fixing the orbit and earns sun_family_fixed.
        drag(listOf(sandbox(0.5, 0.05), sandbox(1.0, 0.0))) // and back home
        play(200)
        compose.onNodeWithText("You fixed it! 🌟").assertExists()
        until { "sun_family_fixed" in stickers() }

        // Dropped at 1.8 it is too cold instead; this time "Put it back" returns it.
        drag(listOf(sandbox(1.0, 0.0), sandbox(1.0, 0.25), sandbox(1.8, 0.0)))
        play(200)
        compose.onNodeWithText("Too cold! 🥶").assertExists()
        tap("Put it back")
        play(1_500) // back home: calm again, nothing more to say
        compose.onNodeWithText("Too cold! 🥶").assertDoesNotExist()
        backHomeShows("☀️")
    }

    @Test
    fun orbitsAtTheFastestMagicClockCountAYear() {
        open("Orbits")
        // The only slider on the screen is the time speed; it is set to 8.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(8f) } // 8× time
        play(5_000) // the sim's sub-step cap holds 8× to a year in about 4 s
        compose.onNodeWithText("🎂 Years: 1").assertExists()
        until { "year_watched" in stickers() }
        backHomeShows("🌍")
    }

    @Test
    fun spinningEarthThreeTimesMakesThreeSunrises() {
        open("Day & Night")
        // 3.2 turns at 32 steps each is 102 steps, just over three full turns, so the count shows
        // three sunrises.
        circle(compose.onRoot().fetchSemanticsNode().boundsInRoot.center, turns = 3.2)
        compose.onNodeWithText("🌅 🌅 🌅 ").assertExists()
        until { "day_made" in stickers() }
        backHomeShows("🌅")
    }

    @Test
    fun draggingTheMoonRoundEarthShowsAllEightPhases() {
        open("Moon")
        val window = compose.onNodeWithText("From our window at home 🏠").fetchSemanticsNode().boundsInRoot
        val hint = compose.onNodeWithText("Drag the Moon around our Earth!").fetchSemanticsNode().boundsInRoot
        // Circles a point halfway between the window caption's bottom and the hint's top.
        circle(Offset(hint.center.x, (window.bottom + hint.top) / 2), turns = 1.1)
        until { "moon_cycle" in stickers() }
        backHomeShows("🌕")
    }

    @Test
    fun aSteepLaunchReachesOrbitAndALeadingShotCatchesMars() {
        open("Rocket")
        val middle = compose.onRoot().fetchSemanticsNode().boundsInRoot.center
        // Drags rightward from the middle by 0.9 of the half-width; the label shows the tilt this
        // gives.
        drag(listOf(middle, middle + Offset(middle.x * 0.9f, 0f))) // tilt to the right
        compose.onNodeWithText("Tilt: 70°  ↗️").assertExists()
        tap("🚀 Launch!")
        play(7_000) // the ascent and two turns round Earth
        until { "orbit_made" in stickers() }

        tap("🚀🔴")
        val launch = compose.onNodeWithText("🚀 Launch!").fetchSemanticsNode().boundsInRoot
        val tab = compose.onNodeWithText("🚀🔴").fetchSemanticsNode().boundsInRoot
        val (gap, margin) = with(compose.density) { 10.dp.toPx() to 16.dp.toPx() }
        // Rebuilds the launch canvas: from 10 dp below the tab to 16 dp below the Launch button,
        // and 16 dp wider on each side.
        val canvas = Rect(launch.left - margin, tab.bottom + gap, launch.right + margin, launch.bottom + margin)
        // Earth sits right of the canvas centre by a 3.6th of its smaller side.
        val earth = canvas.center + Offset(canvas.minDimension / 3.6f, 0f)
        val aim = CatchMars.solveAim(Math.toRadians(CatchMars.MARS_START_LEAD_DEG)) // where Mars will be
        // Six points from 30 to 130 px along the aim angle, which is taken anticlockwise with
        // screen y flipped, so the drag points toward where Mars will be.
        drag(List(6) { earth + Offset(cos(aim).toFloat(), -sin(aim).toFloat()) * (30f + 20f * it) })
        tap("🚀 Launch!")
        play(1_500)
        compose.onNodeWithText("🎉 Once more!").assertExists()
        until { "mars_caught" in stickers() }
        backHomeShows("🛰️", "🔴")
    }

    @Test
    fun eachGrownUpSettingIsStoredAndApplied() {
        open("Grown-ups")
        val narrator = ReflectionHelpers.getField<Narrator>(compose.activity, "narrator")
        val engine = ReflectionHelpers.getField<TextToSpeech>(narrator, "tts")
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val sliders = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        // A click at the middle of the first slider sets the voice volume near half, hence the
        // 0.05 tolerance.
        sliders[0].performTouchInput { click(center) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(1.5f) }
        val switches = compose.onAllNodes(isToggleable())
        switches[0].performClick() // sound effects off
        // The first switch is sound effects and the second the sky sensor; both start on, so a
        // click turns each off.
        switches[1].performClick() // the sky sensor off
        tap("Tokyo")
        tap("Reset AR alignment")

        val volume = stored("voice_volume")!!.toFloat()
        assertEquals(0.5f, volume, 0.05f)
        compose.onNodeWithText("Voice volume: 50%").assertExists()
        compose.waitUntilObserved {
            // Speaks again on every check until the speech parameters carry the stored volume.
            narrator.speakText("Hello!")
            ShadowTextToSpeech.getLastParams()?.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME) == volume
        }
        assertEquals("1.5", stored("speech_rate"))
        // A speech rate of 1.5 reaches the engine's parameters as 150.
        compose.waitUntilObserved { ReflectionHelpers.getField<Bundle>(engine, "mParams").getInt("rate") == 150 }
        compose.waitUntilObserved { SoundSynth.volumeScale == 0f }
        // Tokyo stores its name and coordinates, and the reset removes the 0.9 alignment preset by
        // AppData.
        assertEquals(listOf("false", "true", "Tokyo", "35.6762", "139.6503", null),
            listOf("sound_effects", "disable_sky_sensor", "home_city_name", "home_city_lat", "home_city_lon", "ar_offset_w")
                .map { stored(it) })
        compose.onNodeWithText("Home city: Tokyo").assertExists()
    }

    @Test
    fun resettingProgressEmptiesTheShelf() {
        // The sticker is stored before Space opens, so the shelf shows it on first sight.
        runBlocking { repository().addSpaceSticker("moon_cycle") }
        open()
        until { shelfShows("🌕") }
        tap("Grown-ups")
        tap("Reset space progress")
        until { stickers().isEmpty() }
        tap("⬅️")
        compose.onNodeWithText("Orbits").assertExists()
        compose.onNodeWithText("🌕").assertDoesNotExist()
    }

    @Test
    fun theSensorCheckWithoutARotationSensorSaysSo() {
        open("Grown-ups")
        tap("Sensor check 🧭")
        compose.onNodeWithText("No rotation-vector sensor", substring = true).assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun spaceHomeAndItsLessonsStandOnTheNightSky() {
        open()
        // The pixel at (1, 1) is background, so it must be the night colour on Space home and in a
        // lesson.
        assertEquals(SpaceNight.toArgb(), screenshot(compose.activity).getPixel(1, 1))
        tap("Orbits")
        assertEquals(SpaceNight.toArgb(), screenshot(compose.activity).getPixel(1, 1))
    }

    /** Turns Space on as the grown-ups' switch does, opens it from the hub, then [tile] from Space home. */
    private fun open(tile: String? = null) {
        runBlocking { repository().setModuleEnabled("space", true) }
        compose.waitUntilExactlyOneExists(hasText("Space"), WAIT)
        compose.mainClock.autoAdvance = false // the space screens' frame loops never idle
        // Lets the hub settle on the held clock before the first tap.
        play(100)
        tap("Space")
        tile?.let(::tap)
    }

    private fun tap(text: String) {
        // A real click, which needs the node laid out; the tall screen means no scrolling is
        // needed.
        compose.onNodeWithText(text).performClick()
        play(1_000) // a new screen slides in
    }

    /** Lets the app's coroutines and the database answer, then runs frames of the test clock. */
    private fun play(millis: Long) {
        // Settling first makes the frames that follow see database changes made just before.
        compose.waitUntilObserved { true }
        // millis / 16 frames: 100 ms runs 6 frames, and anything under 16 ms runs none.
        repeat((millis / 16).toInt()) { compose.mainClock.advanceTimeByFrame() }
    }

    private fun until(condition: () -> Boolean) {
        // Each try settles and runs a single frame, so up to 200 frames, about 3.2 s of clock.
        repeat(200) {
            if (condition()) return
            play(16)
        }
        throw AssertionError("not reached in 200 frames")
    }

    private fun stored(key: String) = runBlocking { repository().getSettingValue(key) }

    private fun stickers() = runBlocking { repository().dao.getSpaceStickers().first().map { it.id } }

    /**
     * True only when each emoji is on screen at least once.
     */
    private fun shelfShows(vararg shelf: String) = shelf.all { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }

    private fun backHomeShows(vararg shelf: String) {
        // Returning to Space home can take frames before the shelf updates, hence the wait.
        tap("⬅️")
        until { shelfShows(*shelf) }
    }

    /** A finger drag through [points], in steps of a few pixels, a frame each. */
    private fun drag(points: List<Offset>) = compose.onRoot().performTouchInput {
        // The whole path is one gesture: one down, many moves, one up.
        down(points[0])
        points.zipWithNext { a, b ->
            val steps = ((b - a).getDistance() / 6f).toInt() + 1
            // Steps are about 6 px apart and end exactly on b: a 30 px leg gives 6 moves.
            for (i in 1..steps) moveTo(a + (b - a) * (i / steps.toFloat()))
        }
        up()
    }

    /** A finger going round [center] anticlockwise, a frame for each step. */
    private fun circle(center: Offset, turns: Double) {
        // The radius is 35 % of the root's width, and each step turns 1/32 of a circle.
        val r = compose.onRoot().fetchSemanticsNode().size.width * 0.35f
        val steps = (turns * 32).toInt()
        // Minus sine moves the finger up as the angle grows, which is anticlockwise on screen.
        drag(List(steps + 1) { center + Offset(cos(2 * PI * it / 32).toFloat(), -sin(2 * PI * it / 32).toFloat()) * r })
    }

    /** The world point ([x], [y]) of the Sun's family on screen: its canvas lies between the tabs and "Put it back". */
    private fun sandbox(x: Double, y: Double): Offset {
        val tab = compose.onNodeWithText("☀️🪐").fetchSemanticsNode().boundsInRoot
        val put = compose.onNodeWithText("Put it back").fetchSemanticsNode().boundsInRoot
        val (gap, bottom, side) = with(compose.density) { listOf(10.dp.toPx(), 12.dp.toPx(), 20.dp.toPx()) }
        // The canvas spans from 10 dp under the tab to 12 dp above "Put it back", and is 20 dp
        // wider than that button on each side.
        val canvas = Rect(put.left - side, tab.bottom + gap, put.right + side, put.top - bottom)
        // One viewSpan of world distance fills the canvas's smaller side.
        val scale = canvas.minDimension / Scenarios.sunFamily().viewSpan.toFloat()
        // World y grows upward, so it is negated for screen y.
        return canvas.center + Offset(x.toFloat(), -y.toFloat()) * scale
    }
}
