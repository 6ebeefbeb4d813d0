package com.example.sophiaquest.space.ui.sky

import android.Manifest
import android.hardware.GeomagneticField
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.sophiaquest.data.ConstellationIdsFlow
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.data.spaceArAlignment
import com.example.sophiaquest.space.lessons.MoonPhaseMath
import com.example.sophiaquest.space.sky.AstroMath
import com.example.sophiaquest.space.sky.CameraBasis
import com.example.sophiaquest.space.sky.Ephemeris
import com.example.sophiaquest.space.sky.OrientationProvider
import com.example.sophiaquest.space.sky.SkyAlignment
import com.example.sophiaquest.space.sky.Vec3
import com.example.sophiaquest.space.sky.loadConstellations
import com.example.sophiaquest.space.sky.loadStars
import com.example.sophiaquest.space.ui.lessons.litMoonPath
import com.example.sophiaquest.space.ui.settings.homeCities
import com.example.sophiaquest.theme.CometTeal
import com.example.sophiaquest.theme.EarthLand
import com.example.sophiaquest.theme.IceBlue
import com.example.sophiaquest.theme.MarsRed
import com.example.sophiaquest.theme.MercuryTan
import com.example.sophiaquest.theme.MoonGray
import com.example.sophiaquest.theme.MoonLitFace
import com.example.sophiaquest.theme.RocketCoral
import com.example.sophiaquest.theme.SpaceSurface
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.theme.SunGlow
import com.example.sophiaquest.theme.TextLight
import com.example.sophiaquest.theme.VenusCream
import com.example.sophiaquest.utils.Narrator
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.acos
import kotlin.math.roundToInt
import kotlin.math.tan

/** The instant the sky is shown for: now, unless a test fixes it. */
internal var skyClock: () -> Long = System::currentTimeMillis

/** A body where it stands in the sky, with its colour and size on screen. */
private class SkyBody(val name: String, val color: Color, val radius: Float, val alt: Double, val az: Double)

private val planetColors = mapOf(
    Ephemeris.Planet.MERCURY to MercuryTan,
    Ephemeris.Planet.VENUS to VenusCream,
    Ephemeris.Planet.MARS to MarsRed,
    Ephemeris.Planet.JUPITER to RocketCoral,
    Ephemeris.Planet.SATURN to StarGold,
    Ephemeris.Planet.URANUS to CometTeal,
    Ephemeris.Planet.NEPTUNE to IceBlue,
)

/** The Sun, the Moon and the planets at [jd], seen from [lat], [lon]. */
private fun skyBodies(jd: Double, lat: Double, lon: Double): List<SkyBody> {
    /**
     * Turns a right ascension and declination into altitude and azimuth at [jd] for this place.
     */
    fun body(name: String, color: Color, radius: Float, raDec: Pair<Double, Double>): SkyBody {
        val (alt, az) = AstroMath.altAz(raDec.first, raDec.second, lat, lon, jd)
        return SkyBody(name, color, radius, alt, az)
    }
    /**
     * Names come from the enum, so MERCURY is shown as "Mercury". Radii are in drawing pixels: 18
     * for the Sun, 16 for the Moon and 8 for each planet.
     */
    return listOf(body("Sun", SunGlow, 18f, Ephemeris.sunRaDec(jd)), body("Moon", MoonLitFace, 16f, Ephemeris.moonRaDec(jd))) +
        planetColors.map { (p, color) -> body(p.name.lowercase().replaceFirstChar { it.uppercase() }, color, 8f, Ephemeris.planetRaDec(p, jd)) }
}

/**
 * The sky for now at the home city: the Sun, the Moon with its phase, the planets and the
 * constellations. The view is dragged, follows the phone (SENSOR), or is drawn over the camera's
 * picture (AR), where tapping a body where it is seen aligns the sky with the camera. A
 * constellation kept in the middle of the view for two seconds is found.
 */
@Composable
fun SkyViewScreen(
    onExit: () -> Unit,
    narrator: Narrator,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // An empty or unreadable setting gives null below, and the first built-in city is used
    // instead.
    val latText by remember { repository.getSettingFlow("home_city_lat", "") }.collectAsState("")
    val lonText by remember { repository.getSettingFlow("home_city_lon", "") }.collectAsState("")
    val sensorOff by remember { repository.getSettingFlow("disable_sky_sensor", "false") }.collectAsState("false")
    val alignment by remember { repository.spaceArAlignment }.collectAsState(SkyAlignment.IDENTITY)
    val found by remember { ConstellationIdsFlow(repository.dao.getSpaceConstellations()) }.collectAsState(emptySet())
    // Until a grown-up chooses a home city, the sky is the first built-in city's.
    val lat = latText.toDoubleOrNull() ?: homeCities.first().lat.toDouble()
    val lon = lonText.toDoubleOrNull() ?: homeCities.first().lon.toDouble()

    // The instant is taken once, so the sky does not move while the screen stays open. jd is
    // worked out again on each recomposition, but always from this same value.
    val millis = remember { skyClock() }
    val jd = AstroMath.julianDay(millis)
    // This is recomputed only when the place changes. The time stays the one taken on entry.
    val bodies = remember(lat, lon) { skyBodies(jd, lat, lon) }
    // The phase depends only on the time, so it has no place keys.
    val moonElongation = remember { Ephemeris.moonElongationRad(jd) }
    val constellations = remember { loadConstellations(context) }
    // Maps each star id to its (alt, az) here, in the same argument order that skyBodies uses.
    val stars = remember(lat, lon) { loadStars(context).mapValues { (_, raDec) -> AstroMath.altAz(raDec[0], raDec[1], lat, lon, jd) } }
    // A centre is the direction of the sum of the unit vectors of its distinct stars. Every star
    // id in a line must be in the star table, or getValue throws. A constellation with no stars
    // makes reduce throw.
    val centres = remember(stars) {
        constellations.associateWith { c ->
            AstroMath.altAzOf(c.lines.flatten().distinct().map { stars.getValue(it).let { (alt, az) -> AstroMath.dirVec(alt, az) } }.reduce(Vec3::plus))
        }
    }
    // East of true north is positive; the sensor's azimuth is from magnetic north.
    val declination = remember(lat, lon) { GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, millis).declination.toDouble() }

    // The overlay is drawn in the screen's axes, which are the upright phone's: PreviewView turns
    // the camera's picture upright, so the camera axes are the device's own.
    val provider = remember { OrientationProvider(context).apply { sensorOrientationDeg = 0 } }
    // This is null until the sensor reports, and the view falls back to the drag centre until
    // then.
    val pointing by provider.pointing.collectAsState()
    val basis by provider.cameraBasis.collectAsState()
    // Kept even while the sensor is unavailable, so that turning the sensor back on restores this
    // choice.
    var chosenMode by remember { mutableStateOf(SkyMode.SENSOR) }
    // Without a rotation sensor, or with the sky sensor turned off, the sky is dragged.
    val sensorOn = provider.hasSensor && sensorOff != "true"
    val mode = if (sensorOn) chosenMode else SkyMode.DRAG
    val ar = mode == SkyMode.AR
    // Each mode change restarts the provider with that mode's smoothing and rate, set before it
    // starts. DRAG never starts it. A pause stops the sensor, and resuming runs this block again.
    LifecycleResumeEffect(mode) {
        provider.smoothing = if (ar) OrientationProvider.AR_SMOOTHING else OrientationProvider.DEFAULT_SMOOTHING
        provider.setSampleRate(if (ar) OrientationProvider.AR_DELAY else OrientationProvider.DEFAULT_DELAY)
        if (mode != SkyMode.DRAG) provider.start()
        onPauseOrDispose { provider.stop() }
    }
    // The camera picture needs its permission; refused, the view stays in the mode it was in.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) chosenMode = SkyMode.AR }

    // Zero until the first layout. Until then cx, cy and unit are 0, and every point is placed at
    // (0, 0).
    var size by remember { mutableStateOf(IntSize.Zero) }
    val cx = size.width / 2f
    val cy = size.height / 2f
    // Pixels per tangent-plane unit: a camera field about 65° wide in AR, else about 90° across the narrow side.
    val unit = if (ar) cx / tan(Math.toRadians(32.5)).toFloat() else minOf(cx, cy) / 0.83f
    // The dragged view starts 30° up, facing south (azimuth 180, with N at 0 and E at 90).
    var dragAlt by remember { mutableDoubleStateOf(30.0) }
    var dragAz by remember { mutableDoubleStateOf(180.0) }
    val p = pointing
    // The sensor's azimuth is magnetic, so adding the declination makes it true. In AR, place()
    // ignores this centre.
    val centre = if (mode == SkyMode.SENSOR && p != null) p.altitudeDeg.toDouble() to p.azimuthDeg + declination else dragAlt to dragAz
    // Null until the sensor gives a basis; in AR nothing is placed before then.
    val cam = basis

    /** A true (alt, az) direction in the sensor's frame, whose azimuth is from magnetic north. */
    fun magnetic(alt: Double, az: Double) = AstroMath.rotateAboutUp(AstroMath.dirVec(alt, az), declination)

    /** The view ray through the tangent-plane point [tan] divided by [k]. */
    fun CameraBasis.ray(tan: Pair<Double, Double>, k: Double = 1.0) = (forward + right * (tan.first / k) + up * (tan.second / k)).normalized()

    /** Where (alt, az) is drawn, or null when it is behind the view. */
    fun place(alt: Double, az: Double): Offset? {
        // Non-AR: a projection about the view centre. AR: true direction, then magnetic, then the
        // stored alignment, then the camera basis, then the scale. Both return null for points
        // behind the view.
        val t = if (!ar) AstroMath.project(alt, az, centre.first, centre.second)
        else cam?.let { AstroMath.projectWithBasis(alignment.rotation.rotate(magnetic(alt, az)), it.right, it.up, it.forward) }
            ?.let { (x, y) -> x * alignment.scale to y * alignment.scale }
        // y is negated because screen y grows downward.
        return t?.let { (x, y) -> Offset(cx + x.toFloat() * unit, cy - y.toFloat() * unit) }
    }
    // Bodies behind the view are dropped, and a tap can pick only among those left.
    val placed = bodies.mapNotNull { body -> place(body.alt, body.az)?.let { body to it } }

    // The constellation kept within 12° of the middle of the view is found after two seconds there.
    val look = if (!ar) centre
    else cam?.let { AstroMath.altAzOf(AstroMath.rotateAboutUp(alignment.rotation.conjugate().rotate(it.forward), -declination)) }
    // In AR this undoes place() in reverse order: the conjugate removes the alignment, then
    // -declination turns magnetic back to true. The first constellation in list order within 12°
    // wins, not the nearest.
    val inView = look?.let { (alt, az) ->
        centres.entries.firstOrNull { (_, c) -> AstroMath.angularSeparationDeg(c.first, c.second, alt, az) < 12.0 }?.key
    }
    // Keyed on inView, so moving off cancels the delay and the two seconds start again. found is
    // read after the delay, so a constellation found in the meantime is not narrated twice.
    LaunchedEffect(inView) {
        val c = inView ?: return@LaunchedEffect
        delay(2_000)
        if (c.id !in found) {
            narrator.speakText(c.script)
            repository.addSpaceConstellation(c.id)
        }
    }

    // A tap in AR mode captures the body nearest to it where the camera shows it; one body turns
    // the sky onto it, two bodies tapped in one view also fix the roll and the scale.
    var captures by remember { mutableStateOf(emptyList<AlignCapture>()) }
    // pointerInput is keyed only on mode and unit, so this keeps its tap handler reading the
    // current placed and cam.
    val onTap by rememberUpdatedState { tap: Offset ->
        val body = placed.minByOrNull { (_, at) -> (at - tap).getDistance() }?.first
        if (cam != null && body != null) {
            val tan = ((tap.x - cx) / unit).toDouble() to ((cy - tap.y) / unit).toDouble()
            val modelMag = magnetic(body.alt, body.az)
            // A capture with an equal model direction is replaced, and only the last two are kept,
            // so a third tap drops the oldest.
            captures = (captures.filter { it.modelMag != modelMag } + AlignCapture(modelMag, cam.ray(tan), tan, cam)).takeLast(2)
            // With a single capture, a and b are the same capture.
            val (a, b) = captures.first() to captures.last()
            // place() multiplies by the scale, so the rays that the rotation matches are those through the taps divided by it.
            val correction = if (captures.size == 1) SkyAlignment.solveOne(a.modelMag, a.ray)
            else SkyAlignment.solveScale(a.tan, b.tan, acos(a.modelMag dot b.modelMag))
                .let { k -> SkyAlignment.solveTwo(a.modelMag, a.cam.ray(a.tan, k), b.modelMag, b.cam.ray(b.tan, k), k) }
            // Once saved, the alignment flow delivers the correction back to place().
            scope.launch { repository.setSpaceArAlignment(correction) }
        }
    }

    Box(modifier = modifier.fillMaxSize().background(if (ar) Color.Black else SpaceSurface).onSizeChanged { size = it }) {
        if (ar) CameraPreview(Modifier.fillMaxSize())
        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(mode, unit) {
                when (mode) {
                    // Dragging the sky left turns the view right; dragging it down looks up.
                    SkyMode.DRAG -> detectDragGestures { _, drag ->
                        dragAz = ((dragAz - Math.toDegrees((drag.x / unit).toDouble())) % 360.0 + 360.0) % 360.0
                        // A drag of one unit in pixels turns the view one radian (about 57°).
                        // Altitude is clamped to ±89° so the centre never reaches the zenith or
                        // the nadir.
                        dragAlt = (dragAlt + Math.toDegrees((drag.y / unit).toDouble())).coerceIn(-89.0, 89.0)
                    }
                    SkyMode.AR -> detectTapGestures { onTap(it) }
                    // The sensor drives the view, so no gestures are taken.
                    SkyMode.SENSOR -> Unit
                }
            },
        ) {
            // A segment is drawn only when both of its ends are in view.
            fun DrawScope.polyline(points: List<Pair<Double, Double>>, color: Color) =
                points.map { (alt, az) -> place(alt, az) }.zipWithNext { a, b -> if (a != null && b != null) drawLine(color, a, b, strokeWidth = 3f) }
            // The horizon: 73 points every 5°, so 0° and 360° close the ring.
            polyline((0..72).map { 0.0 to it * 5.0 }, EarthLand)
            for (c in constellations) {
                // parseColor throws on a string it cannot read, so c.c must be in a form it
                // accepts, such as "#RRGGBB".
                val color = Color(android.graphics.Color.parseColor(c.c))
                for (line in c.lines) polyline(line.map { stars.getValue(it) }, color.copy(alpha = 0.6f))
                // A star shared by several lines is drawn once for each time it appears.
                for (id in c.lines.flatten()) stars.getValue(id).let { (alt, az) -> place(alt, az) }?.let { drawCircle(Color.White, 3f, it) }
            }
            for ((body, at) in placed) {
                if (body.name != "Moon") drawCircle(body.color, body.radius, at)
                else {
                    // Waxing, the lit side is on the right from the north and on the left from the south.
                    val litRight = MoonPhaseMath.isWaxing(moonElongation) == (lat >= 0.0)
                    drawCircle(MoonGray.copy(alpha = 0.3f), body.radius, at)
                    // The grey disc stays faint, and the lit part drawn over it follows the
                    // illuminated fraction.
                    drawPath(litMoonPath(at.x, at.y, body.radius, MoonPhaseMath.illuminatedFraction(moonElongation).toFloat(), litRight), body.color)
                }
            }
        }
        // Labels are composables over the canvas, placed at the same points as the bodies.
        for ((body, at) in placed) SkyLabel(body.name, at)
        // A found constellation's name gets a star in front of it.
        for ((c, at) in centres) place(at.first, at.second)?.let { SkyLabel(if (c.id in found) "⭐ ${c.nick}" else c.nick, it) }
        // The cardinal points sit on the horizon at true azimuths.
        for ((name, az) in listOf("N" to 0.0, "E" to 90.0, "S" to 180.0, "W" to 270.0)) place(0.0, az)?.let { SkyLabel(name, it) }

        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier.size(48.dp).background(SpaceSurface, CircleShape).clickable(onClick = onExit),
                contentAlignment = Alignment.Center,
            ) { Text("⬅️", fontSize = 20.sp) }
            FilterChip(mode == SkyMode.DRAG, onClick = { chosenMode = SkyMode.DRAG }, label = { Text("✋ Drag") })
            if (sensorOn) {
                FilterChip(mode == SkyMode.SENSOR, onClick = { chosenMode = SkyMode.SENSOR }, label = { Text("📱 Sensor") })
                // Permission is asked on every tap. When it is already granted, the launcher
                // reports granted at once and AR turns on.
                FilterChip(ar, onClick = { cameraLauncher.launch(Manifest.permission.CAMERA) }, label = { Text("📷 AR") })
            }
        }
        if (ar) {
            Text(
                "Tap the Sun, the Moon or a planet where you see it.",
                color = TextLight,
                modifier = Modifier.align(Alignment.BottomCenter).padding(20.dp),
            )
        }
    }
}

/** A name beside the point it names. */
@Composable
private fun SkyLabel(text: String, at: Offset) {
    // Each label sits 12 px to the right of and 6 px below its point.
    Text(text, color = TextLight, fontSize = 14.sp, modifier = Modifier.offset { IntOffset(at.x.roundToInt() + 12, at.y.roundToInt() + 6) })
}

/** The back camera's picture, bound while shown; it stays blank where no camera can be opened. */
@Composable
private fun CameraPreview(modifier: Modifier) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // One PreviewView is kept across recompositions and handed to AndroidView.
    val view = remember { PreviewView(context) }
    // Keyed on the lifecycle owner, so a new owner unbinds and binds the camera again.
    DisposableEffect(owner) {
        val future = ProcessCameraProvider.getInstance(context)
        val main = ContextCompat.getMainExecutor(context)
        // This runs on the main thread once the camera provider is ready.
        future.addListener({
            val preview = Preview.Builder().build().apply { surfaceProvider = view.surfaceProvider }
            // If binding fails, it is swallowed and the preview stays blank.
            runCatching { future.get().bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview) }
        }, main)
        // unbindAll releases every use case bound to the process-wide provider, not only this
        // preview.
        onDispose { future.addListener({ runCatching { future.get().unbindAll() } }, main) }
    }
    AndroidView(factory = { view }, modifier = modifier)
}
