package com.example.sophiaquest.space

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorManager
import android.speech.tts.TextToSpeech
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.TouchInjectionScope
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.sophiaquest.AppData
import com.example.sophiaquest.MainActivity
import com.example.sophiaquest.ONBOARDED
import com.example.sophiaquest.WAIT
import com.example.sophiaquest.advanceUntil
import com.example.sophiaquest.repository
import com.example.sophiaquest.setting
import com.example.sophiaquest.space.sky.AstroMath
import com.example.sophiaquest.space.sky.Quat
import com.example.sophiaquest.space.sky.Vec3
import com.example.sophiaquest.space.ui.sky.skyClock
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.waitUntilObserved
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import kotlin.math.abs

/** The sky view's jobs, from the hub through Space home, at 2025-04-10 12:00 UTC. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SkyViewTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppData(ONBOARDED, "home_city_lat" to "51.5074", "home_city_lon" to "-0.1278")).around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val noon = 1_744_286_400_000L
    private val aim = "Tap the Sun, the Moon or a planet where you see it."

    init {
        // Set in the constructor, which runs before the rules launch the activity, so every
        // position is worked out at `noon`.
        skyClock = { noon }
    }

    @Test
    fun theSkyShowsTheSunAndMoonWhereTheyStandForTheCity() {
        open()
        // London at noon: the Sun high in the south (alt 46.5°, az 179.8°), the Moon below the ground.
        val sun = at("Sun")
        // The Sun's azimuth of 179.8° is within 3 px of the middle across, so the drag view starts
        // facing due south.
        assertEquals(middle().x, sun.x, 3f)
        assertTrue(sun.y < middle().y && sun.y > 0f)
        compose.onNodeWithText("Moon").assertDoesNotExist()
        // The same instant in Tokyo is 9 pm: the Sun has set, the Moon stands south-east (alt 54°, az 153°).
        tap("⬅️", "Grown-ups")
        tap("Grown-ups", "Tokyo")
        tap("Tokyo", "Home city: Tokyo")
        tap("⬅️", "Sky")
        tap("Sky", "✋ Drag")
        compose.onNodeWithText("Sun").assertDoesNotExist()
        val moon = at("Moon")
        assertTrue(moon.x < middle().x && moon.y < middle().y)
    }

    @Test
    fun draggingTheSkyLooksAround() {
        open()
        val before = at("Sun")
        // Each touch step is its own call with frames after it, so the handler sees down, move,
        // move and up separately.
        touch { down(center) }
        touch { moveBy(Offset(-60f, 0f)) }
        touch { moveBy(Offset(-60f, 0f)) }
        touch { up() }
        assertTrue(at("Sun").x < before.x - 50f) // the view turned west: the Sun went left
        // "S" is the south label. It moved left with the Sun.
        assertTrue(at("S").x < middle().x - 80f)
    }

    @Test
    fun theViewFollowsThePhoneCorrectedToTrueNorth() {
        setting("home_city_lat", "-33.9249")
        setting("home_city_lon", "18.4241")
        val sensor = addRotationSensor()
        open()
        // Cape Town's compass points 26° west of true north; the Sun stands at alt 44.6°, true az 333.9°.
        val declination = GeomagneticField(-33.9249f, 18.4241f, 0f, noon).declination
        point(sensor, 44.6, 333.9 - declination)
        assertEquals(middle().x, at("Sun").x, 4f)
        assertEquals(middle().y, at("Sun").y, 4f)
        point(sensor, 44.6, 353.9 - declination) // 20° further east: the Sun moves left
        assertTrue(at("Sun").x < middle().x - 40f)
    }

    @Test
    fun aConstellationKeptInTheMiddleIsFoundSpokenAndRecorded() {
        val sensor = addRotationSensor()
        open()
        // The narrator's engine is private. Its init is delivered by hand so that spoken text is
        // recorded.
        val narrator = ReflectionHelpers.getField<Narrator>(compose.activity, "narrator")
        val speech = shadowOf(ReflectionHelpers.getField<TextToSpeech>(narrator, "tts"))
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Megrez, in the middle of the Big Dipper, low in London's north (alt 19.2°, az 8.6°).
        val declination = GeomagneticField(51.5074f, -0.1278f, 0f, noon).declination
        point(sensor, 19.2, 8.6 - declination)
        // After 1 s in the middle nothing is recorded, and after 2.2 s it is, so the hold needed
        // lies between the two.
        play(1_000)
        assertEquals(emptyList<String>(), constellations())
        play(1_200)
        compose.advanceUntil { constellations() == listOf("ursa_major") && count("⭐ Big Dipper") == 1 }
        assertTrue(speech.lastSpokenText.startsWith("You found the Big Dipper!"))
    }

    @Test
    fun inArModeACapturedBodyAlignsTheSkyUntilAGrownUpResetsIt() {
        val sensor = addRotationSensor()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        open()
        tap("📷 AR", aim)
        // The phone points 5° east of the Sun in the model, where the camera shows the real Sun.
        val declination = GeomagneticField(51.5074f, -0.1278f, 0f, noon).declination
        // The aim is 5° east of the Sun's azimuth of 179.8°, so before capture the Sun is drawn
        // right of the middle.
        point(sensor, 46.5, 174.8 - declination)
        assertTrue(at("Sun").x > middle().x + 5f)
        // A tap at the middle captures the Sun there and stores an alignment.
        touch { down(middle()) }
        touch { up() }
        compose.advanceUntil { stored("ar_offset_scale") != null }
        // A w of 1 would be no rotation, so the stored offset must turn the view.
        assertNotEquals(1.0, stored("ar_offset_w")!!.toDouble(), 1e-4)
        compose.advanceUntil { onSpot("Sun", middle()) } // once the view has read the stored alignment

        tap("⬅️", "Grown-ups")
        tap("Grown-ups", "Reset AR alignment")
        tap("Reset AR alignment", "Reset AR alignment")
        compose.advanceUntil { stored("ar_offset_w") == null }
        tap("⬅️", "Sky")
        tap("Sky", "📷 AR")
        tap("📷 AR", aim)
        point(sensor, 46.5, 174.8 - declination)
        // With the alignment gone, the same pointing leaves the Sun off centre again.
        assertTrue(at("Sun").x > middle().x + 5f)
    }

    @Test
    fun twoCapturesWithACameraWiderThanAssumedPutBothBodiesOnTheirTaps() {
        skyClock = { 1_743_523_200_000L } // 2025-04-01 16:00 UTC: the Sun low in the south-west, the young Moon above it
        val sensor = addRotationSensor()
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        open()
        tap("📷 AR", aim)
        point(sensor, 40.0, 230.0 - GeomagneticField(51.5074f, -0.1278f, 0f, 1_743_523_200_000L).declination)
        // A camera whose field is 15 % off the assumed 65° shows each body 1.15 times as far from the middle.
        val seen = listOf("Sun", "Moon").associateWith { middle() + (at(it) - middle()) * 1.15f }
        seen.values.forEach { spot ->
            touch { down(spot) }
            touch { up() }
            // The frames between taps let the first capture be taken before the second.
            play(100)
        }
        // The first capture alone stores a scale of exactly 1.0. Waiting for another value waits
        // for the second capture.
        compose.advanceUntil { stored("ar_offset_scale")?.let { it.toDouble() != 1.0 } == true }
        assertEquals(1.15, stored("ar_offset_scale")!!.toDouble(), 0.01)
        compose.advanceUntil { seen.all { (body, spot) -> onSpot(body, spot) } }
    }

    @Test
    fun aRefusedCameraLeavesTheViewInItsMode() {
        addRotationSensor()
        open()
        compose.onNodeWithText("📷 AR").performSemanticsAction(SemanticsActions.OnClick)
        play(100)
        // The view asked for the camera and nothing else.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The answer goes straight to the activity, as if the dialog had been refused.
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.waitUntilObserved { true } // what the answer changed is applied before the frames run
        play(500)
        compose.onNodeWithText("📱 Sensor").assertIsSelected()
        // The AR aim prompt never showed.
        assertEquals(0, count(aim))
    }

    /** Turns Space on, opens it from the hub and the sky from Space home. */
    private fun open() {
        runBlocking { repository().setModuleEnabled("space", true) }
        compose.waitUntilExactlyOneExists(hasText("Space"), WAIT)
        compose.mainClock.autoAdvance = false // Space home's stars twinkle for ever
        tap("Space", "Sky")
        tap("Sky", "✋ Drag")
    }

    /** Taps [text] and moves the clock on until the screen shows [next], alone with its back button. */
    private fun tap(text: String, next: String) {
        // A click through semantics: scrolling there would wait on a clock that the test holds.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        // At most one back arrow means the screen that was sliding out has left.
        compose.advanceUntil { count(next) == 1 && count("⬅️") <= 1 }
        play(500)
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun play(millis: Long) {
        // One frame is 16 ms, so 500 ms runs 31 frames (500 / 16 = 31.25, truncated).
        repeat((millis / 16).toInt()) { compose.mainClock.advanceTimeByFrame() }
        compose.waitUntilObserved { true }
    }

    /** One step of a gesture, with frames after it for the screen's gesture handler to take it. */
    private fun touch(step: TouchInjectionScope.() -> Unit) {
        compose.onRoot().performTouchInput(step)
        play(50)
    }

    private fun middle() = compose.onRoot().fetchSemanticsNode().boundsInRoot.center

    /** Where the sky draws [name]: its label sits 12 px right of the point and 6 px below. */
    private fun at(name: String) = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.topLeft - Offset(12f, 6f)

    /** Whether the sky draws [name] within 2 px of [spot], across and down. */
    private fun onSpot(name: String, spot: Offset) = at(name).let { abs(it.x - spot.x) <= 2f && abs(it.y - spot.y) <= 2f }

    private fun addRotationSensor() = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR).also { shadowOf(sensors).addSensor(it) }

    /** The phone held upright with its back toward ([alt], [magneticAz]). */
    private fun point(sensor: Sensor, alt: Double, magneticAz: Double) {
        // The columns are the phone's x (right), y (up) and z axes in sky coordinates. The screen
        // faces z, so the back faces −z, which is the pointing direction.
        val back = AstroMath.dirVec(alt, magneticAz)
        // Crossing with straight up gives a level right-hand axis, so the phone is held upright
        // without roll. Straight up or down would leave it undefined.
        val right = (back cross Vec3(0.0, 0.0, 1.0)).normalized()
        val q = Quat.fromColumns(right, right cross back, back * -1.0)
        // A rotation-vector event carries the quaternion as x, y, z, then the scalar w.
        val values = floatArrayOf(q.x.toFloat(), q.y.toFloat(), q.z.toFloat(), q.w.toFloat())
        // The sensor view smooths what it is sent: the phone is held still for a while.
        repeat(40) { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1L).build()) }
        play(100)
    }

    private fun stored(key: String) = runBlocking { repository().getSettingValue(key) }

    private fun constellations() = runBlocking { repository().dao.getSpaceConstellations().first().map { it.id } }
}
