/*
 * Runs an interactive gravity sandbox for two scenarios chosen by tabs. Each scenario gets its own
 * simulation, consequence detector, per-body trail buffers and grab flags, all rebuilt whenever
 * the scenario changes. A frame loop advances the sim, flags bodies that drift too far, samples
 * trails, asks the detector for events and updates the Earth's temperature lean. The canvas then
 * draws trails, a grab ghost and the bodies from that shared state. Pointer input and the
 * Put-it-back reset work through the same state holders, and a `resetting` flag pauses the loop
 * while a reset runs.
 */
package com.example.sophiaquest.space.ui.sandbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.space.audio.ScriptKey
import com.example.sophiaquest.space.physics.Body
import com.example.sophiaquest.space.physics.Consequence
import com.example.sophiaquest.space.physics.ConsequenceDetector
import com.example.sophiaquest.space.physics.Scenario
import com.example.sophiaquest.space.physics.Scenarios
import com.example.sophiaquest.space.ui.components.SpaceBackground
import com.example.sophiaquest.theme.EarthBlue
import com.example.sophiaquest.theme.EarthLand
import com.example.sophiaquest.theme.IceBlue
import com.example.sophiaquest.theme.MarsRed
import com.example.sophiaquest.theme.MercuryTan
import com.example.sophiaquest.theme.MoonGray
import com.example.sophiaquest.theme.SpaceSurface
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.theme.SunCore
import com.example.sophiaquest.theme.SunGlow
import com.example.sophiaquest.theme.TooColdTint
import com.example.sophiaquest.theme.TooHotTint
import com.example.sophiaquest.theme.VenusCream
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.hypot
import kotlin.math.min

/**
 * Every value created with `remember(scenario)` is rebuilt when `scenarioId` changes, so switching
 * tabs discards the sim, trails, banner, lean and any grab in progress. `sandboxConfetti` is the
 * exception and keeps counting across scenarios.
 */
@Composable
fun SandboxScreen(
    onBack: () -> Unit,
    narrator: Narrator,
    settings: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // This is the only state the scenario tabs write; everything below that depends on the
    // scenario derives from it.
    var scenarioId by remember { mutableStateOf(Scenarios.EARTH_MOON) }
    val scenario = remember(scenarioId) { Scenarios.byId(scenarioId) }
    // `sim`, `detector` and `trails` belong to one scenario instance. The trails map has exactly
    // one deque per body id, and both the loop and `drawScene` look ids up with `getValue`, which
    // throws for an id missing from the map.
    val sim = remember(scenario) { scenario.createSim() }
    val detector = remember(scenario) { ConsequenceDetector(scenario) }
    val trails = remember(scenario) { scenario.bodies.associate { it.id to ArrayDeque<Offset>() } }

    // Incremented once per frame. `drawScene` reads it so the canvas redraws every frame, and the
    // loop uses its parity to thin trail sampling.
    val tick = remember { mutableLongStateOf(0L) }
    // Kept as a holder as well as a delegate because `SandboxDragHandler` receives the holder
    // itself, so it reads the current size rather than a stale copy.
    val canvasSizeState = remember { mutableStateOf(IntSize.Zero) }
    var canvasSize by canvasSizeState

    // grab / drag
    val grabbedIdState = remember(scenario) { mutableStateOf<String?>(null) }
    val grabbedId by grabbedIdState
    val draggingState = remember(scenario) { mutableStateOf(false) }
    val dragging by draggingState
    // Both flags are only passed on to `SandboxDragHandler`; nothing else in this screen reads
    // them.
    val grabbedOnce = remember(scenario) { mutableStateOf(false) }
    val newOrbitNarrated = remember(scenario) { mutableStateOf(false) }
    // reset flag — ignores Put-It-Back taps while a reset is running
    val resettingState = remember(scenario) { mutableStateOf(false) }
    var resetting by resettingState

    // A counter rather than a boolean: each RESTORED event increments it, and `ConfettiOverlay`
    // receives the new value.
    var sandboxConfetti by remember { mutableIntStateOf(0) }
    // Passed as a holder to `resetSandboxScene` so the reset can change the banner from outside
    // this composable.
    val bannerState = remember(scenario) { mutableStateOf<Consequence?>(null) }
    var banner by bannerState

    // temperature lean used to tint the Earth
    var tempLean by remember(scenario) { mutableFloatStateOf(0f) }

    // Used for the reset coroutine and for saving stickers, so neither blocks the frame callback.
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Per-scenario intro script.
    LaunchedEffect(scenario) {
        // Keyed on the scenario, so the intro replays after every tab switch. Any scenario other
        // than EARTH_MOON gets the sun intro.
        if (scenario.id == Scenarios.EARTH_MOON) narrator.speak(
            ScriptKey.SANDBOX_EARTH_MOON_INTRO
        ) else narrator.speak(ScriptKey.SANDBOX_SUN_INTRO)
    }

    // Physics loop — advances the sim every frame unless a reset is running.
    LaunchedEffect(scenario) {
        // Zero means no previous frame yet. The first frame only records its timestamp, because a
        // delta measured from zero would be enormous.
        var lastFrameNanos = 0L
        while (true) {
            withFrameNanos { nanos ->
                if (lastFrameNanos != 0L && !resetting) {
                    // Real time is capped at 0.05 s per step. For example, a 200 ms stall gives
                    // realDt = 0.05, and the sim advances 0.05 × timeScale instead of a large
                    // jump.
                    val realDt = ((nanos - lastFrameNanos) / 1_000_000_000.0).coerceAtMost(0.05)
                    sim.advance(realDt * scenario.timeScale)

                    // Bodies more than 1.6× worldBound from the attractor are lost in space.
                    val attractor = scenario.attractor()
                    // The attractor, kinematic bodies and bodies already lost are skipped. The
                    // flag is only ever set here, never cleared. Example: with worldBound 10, a
                    // body 16.1 units from the attractor is marked lost and one at 15.9 is not.
                    for (b in scenario.bodies) {
                        if (b === attractor || b.kinematic || b.lostInSpace) continue
                        if (b.distanceTo(attractor) > scenario.worldBound * 1.6) {
                            b.lostInSpace = true
                        }
                    }

                    // trails (every other frame)
                    if (tick.longValue % 2L == 0L) {
                        for (b in scenario.bodies) {
                            val t = trails.getValue(b.id)
                            // Trails store world coordinates, not pixels, so `drawScene` converts
                            // them on every draw and they stay correct after a canvas resize.
                            t.addLast(Offset(b.x.toFloat(), b.y.toFloat()))
                            if (t.size > 200) t.removeFirst()
                        }
                    }

                    // survival scan (skipped during drag)
                    if (!dragging) {
                        // The detector gets the frame time in seconds. It is skipped while
                        // dragging, so a body is not judged while the player is still placing it.
                        val event = detector.evaluate(nanos / 1_000_000_000.0)
                        if (event != null) {
                            handleConsequence(
                                scenario,
                                event,
                                scope,
                                narrator,
                                settings,
                                { banner = it },
                                { sandboxConfetti++ })
                        }
                    }

                    // temperature lean
                    tempLean = detector.temperatureLean()
                }
                // The timestamp and tick advance even during a reset, so the first step after the
                // reset measures its delta from the previous frame and not from before the reset.
                lastFrameNanos = nanos
                tick.longValue++
            }
        }
    }

    // banner auto-dismiss after 4.5s
    LaunchedEffect(banner) {
        // Keyed on the banner value, so each new consequence restarts the 4.5 s timer. Setting the
        // same enum value again does not change the state and does not restart the timer.
        if (banner != null) {
            delay(4500)
            banner = null
        }
    }

    // Layers the background, the controls/canvas/button column, and the confetti overlay drawn
    // last on top.
    Box(modifier.fillMaxSize()) {
        SpaceBackground(Modifier.fillMaxSize(), 70)
        Column(Modifier.fillMaxSize()) {

            // Controls row — back button and scenario pills
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A 48 dp round back button that plays a pop sound before calling `onBack`.
                Box(
                    Modifier
                        .size(48.dp)
                        .background(SpaceSurface, CircleShape)
                        .clickable {
                            SoundSynth.playPop(); onBack()
                        }, contentAlignment = Alignment.Center
                ) {

                    Text("⬅️", fontSize = 20.sp) // emoji, no words
                }

                // Tapping the tab that is already selected writes the same id, so no scenario
                // state is rebuilt.
                ScenarioTab(
                    "🌍🌙", selected = scenarioId == Scenarios.EARTH_MOON, modifier = Modifier.weight(1f))
                {
                    scenarioId = Scenarios.EARTH_MOON
                }
                ScenarioTab("☀️🪐", selected = scenarioId == Scenarios.SUN_FAMILY, modifier = Modifier.weight(1f))
                { scenarioId = Scenarios.SUN_FAMILY }
            }
            // The canvas area takes all the height left between the controls row and the
            // Put-it-back button.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {

                androidx.compose.foundation.Canvas(
                    Modifier
                        .fillMaxSize()
                        .onSizeChanged { canvasSize = it }
                        // drag a body to grab it; the ghost shows where it will orbit
                        .pointerInput(scenario, remember(scenario) {
                            // The handler is remembered per scenario and also keys `pointerInput`,
                            // so gesture detection restarts with the new scenario's holders after
                            // a tab switch.
                            SandboxDragHandler(
                                density, scenario, resettingState, canvasSizeState, detector, narrator,
                                grabbedIdState, draggingState, grabbedOnce, newOrbitNarrated
                            )
                        }),
                    onDraw = {
                        drawScene(
                            scenario, trails, density, tick,
                            canvasSize, grabbedId, tempLean
                        )
                    })

                // === survival banner ===
                banner?.let { current ->
                    Text(
                        bannerText(current),
                        color = if (current == Consequence.RESTORED) StarGold else Color.White,
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 12.dp)
                            .background(
                                SpaceSurface.copy(alpha = 0.85f), RoundedCornerShape(20.dp)
                            )
                            .padding(horizontal = 20.dp, vertical = 10.dp)
                    )
                }

            }
            // === Put-It-Back ===
            Button(
                onClick = {
                    if (!resetting) {
                        // The `resetting` guard turns repeated taps into no-ops until
                        // `resettingState` goes back to false.
                        SoundSynth.playPop()
                        narrator.speak(ScriptKey.PUT_IT_BACK)
                        resetting = true
                        scope.launch {
                            // `resetting` is set before the launch, so the frame loop stops
                            // advancing the sim from the very next frame.
                            resetSandboxScene(scenario, trails, detector, bannerState, resettingState)
                        }
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = StarGold),
                shape = RoundedCornerShape(26.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .height(64.dp)
            ) {
                // This is the only worded label on the screen; the other controls use emoji.
                Text("Put it back")
            }
        }

        // Fully qualified to use the shared confetti overlay; it receives the counter that
        // RESTORED events bump.
        com.example.sophiaquest.ui.components.ConfettiOverlay(
            sandboxConfetti, modifier = Modifier.fillMaxSize()
        )
    }
}

/**
 * A rounded pill showing an emoji label. It is tinted gold when selected and plays a pop sound
 * before running `onTap`.
 */
@Composable
private fun ScenarioTab(
    label: String, selected: Boolean, modifier: Modifier = Modifier, onTap: () -> Unit
) {

    Box(
        modifier
            .height(48.dp)
            .background(
                if (selected) StarGold.copy(alpha = 0.25f) else SpaceSurface,
                RoundedCornerShape(24.dp)
            )
            .clickable { SoundSynth.playPop(); onTap() },
        contentAlignment = Alignment.Center
    ) {
        Text(label, fontSize = 22.sp)
    }
}

/**
 * Always shows the banner first, then reacts by event. ESCAPED, CRASHED, LOST and RESTORED also
 * play a sound, while TOO_HOT, TOO_COLD and WOBBLY are narrated only. RESTORED additionally bumps
 * confetti and saves a sticker.
 */
private fun handleConsequence(
    scenario: Scenario,
    event: Consequence,
    scope: CoroutineScope,
    narrator: Narrator,
    settings: SophiaQuestRepository,
    showBanner: (Consequence) -> Unit,
    bumpConfetti: () -> Unit
) {
    showBanner(event)
    when (event) {
        Consequence.ESCAPED -> {
            SoundSynth.playDriftAway(); narrator.speak(
            ScriptKey.CONSEQUENCE_ESCAPED
        )
        }

        Consequence.CRASHED -> {
            SoundSynth.playSizzle(); narrator.speak(
            ScriptKey.CONSEQUENCE_CRASHED
        )
        }

        Consequence.LOST -> {
            SoundSynth.playDriftAway(); narrator.speak(
            ScriptKey.CONSEQUENCE_LOST
        )
        }

        Consequence.TOO_HOT -> {
            narrator.speak(ScriptKey.CONSEQUENCE_TOO_HOT)
        }

        Consequence.TOO_COLD -> {
            narrator.speak(
            ScriptKey.CONSEQUENCE_TOO_COLD
        )
        }

        Consequence.WOBBLY -> {
            narrator.speak(ScriptKey.CONSEQUENCE_WOBBLY)
        }

        Consequence.RESTORED -> {
            SoundSynth.playFanfare(); narrator.speak(
            ScriptKey.CONSEQUENCE_RESTORED
        ); bumpConfetti()
            // Any scenario other than EARTH_MOON earns the sun-family sticker.
            val sticker = if (scenario.id == Scenarios.EARTH_MOON) "moon_fixed"
            else "sun_family_fixed"
            // Runs in the composition's coroutine scope, so the frame callback never waits on the
            // repository.
            scope.launch { settings.addSpaceSticker(sticker) }
        }
    }
}

/**
 * px-per-world-unit mapping for the current canvasSize. Fits the smaller dimension to
 * the scenario's viewSpan.
 *
 * @param scenario active scenario; its [Scenario.viewSpan] is the world-unit width we target.
 * @return pixels per world-unit; 1f before the canvas has been measured (first frame).
 */
private fun scalePx(scenario: Scenario, canvasSize: IntSize): Float =
    if (canvasSize == IntSize.Zero) 1f
    else (min(canvasSize.width, canvasSize.height) / scenario.viewSpan).toFloat()

/**
 * Inverse mapping for pointer hits — canvas px → world units, with y flipped back to
 * scenario-physics y-up.
 */
internal fun screenToWorld(scenario: Scenario, canvasSize: IntSize, o: Offset): Pair<Double, Double> {
    // Example: canvas 1000×800 with viewSpan 20 gives s = 40. A tap at (600, 300) maps to wx =
    // (600−500)/40 = 2.5 and wy = −(300−400)/40 = 2.5.
    val s = scalePx(scenario, canvasSize)
    val wx = ((o.x - canvasSize.width / 2f) / s).toDouble()
    val wy = (-(o.y - canvasSize.height / 2f) / s).toDouble()
    return wx to wy
}

/**
 * worldToScreen — world units → canvas px. y flips.
 *
 * @param scenario the active [Scenario]; its [Scenario.viewSpan] drives [scalePx].
 * @param canvasSize pixel size of the Canvas; captured via `Modifier.onSizeChanged`.
 * @param wx world x (right-positive).
 * @param wy world y (up-positive — canvas y is flipped internally).
 * @return screen position in canvas px, origin top-left.
 *
 * Center of canvas = (0, 0) world. (+x right, +y up.)
 */
internal fun worldToScreen(scenario: Scenario, canvasSize: IntSize, wx: Double, wy: Double): Offset {
    // The exact inverse of `screenToWorld`. With the same canvas, world (2.5, 2.5) maps to
    // (500+100, 400−100) = (600, 300).
    val s = scalePx(scenario, canvasSize)
    return Offset(
        x = (canvasSize.width / 2f + s * wx).toFloat(),
        y = (canvasSize.height / 2f - s * wy).toFloat(),
    )
}

/**
 * Used as an expression, so the `when` must cover every Consequence value and a new one needs a
 * branch here.
 */
private fun bannerText(c: Consequence): String = when (c) {
    Consequence.ESCAPED -> "Flying away! 💨"
    Consequence.CRASHED -> "Sizzle! 🔥"
    Consequence.LOST -> "Lost in space! 🛰️"
    Consequence.TOO_HOT -> "Too hot! 🥵"
    Consequence.TOO_COLD -> "Too cold! 🥶"
    Consequence.WOBBLY -> "Wobbly path! 🥚"
    Consequence.RESTORED -> "You fixed it! 🌟"
}

/** Soft trail color per body id — used for the afterimage polyline. */
private fun trailColor(bodyId: String): Color {
    // Any id not listed, including the sun, falls back to SunGlow.
    return when (bodyId) {
        "earth" -> EarthBlue
        "moon" -> MoonGray
        "mercury" -> MercuryTan
        "venus" -> VenusCream
        "mars" -> MarsRed
        else -> SunGlow
    }
}

/**
 * Draws in three passes, trails, then the grab ghost, then the bodies, so later passes sit on top
 * of earlier ones.
 */
private fun DrawScope.drawScene(
    scenario: Scenario,
    trails: Map<String, ArrayDeque<Offset>>,
    density: Density,
    tick: MutableLongState,
    canvasSize: IntSize,
    grabbedId: String?,
    tempLean: Float,
) {
    // The value is unused, but reading the state inside the draw block makes the canvas invalidate
    // on every tick.
    val tickRead = tick.longValue  // read so the canvas redraws every tick

    // The scale comes from the measured `canvasSize`, while the centre uses the draw scope's own
    // `size`. Before the first measurement the scale is 1.
    val scale = scalePx(scenario, canvasSize)
    val cx = size.width / 2f
    val cy = size.height / 2f

    // Same mapping as `worldToScreen`, inlined with the precomputed scale and centre.
    fun toScreen(wx: Double, wy: Double) = Offset(
        (cx + scale * wx).toFloat(),
        (cy - scale * wy).toFloat(),
    )

    // trails — 30% alpha polyline behind each body. Drawn FIRST so bodies sit on top.
    for (b in scenario.bodies) {
        val t = trails.getValue(b.id)
        // A trail needs at least three points before it is drawn.
        if (t.size <= 2) continue
        val path = Path()
        var first = true
        for (pt in t) {
            val s = toScreen(pt.x.toDouble(), pt.y.toDouble())
            if (first) {
                path.moveTo(s.x, s.y); first = false
            } else path.lineTo(s.x, s.y)
        }
        drawPath(
            path, color = trailColor(b.id).copy(alpha = 0.30f),
            style = Stroke(width = 3f)
        )
    }

    // grab ghost — dashed ring at the clamped orbit radius around the attractor,
    // plus a translucent disc where the grabbed body would sit on that ring.
    if (grabbedId != null) {
        // Requires `grabbedId` to match a body in this scenario; `first` throws otherwise.
        val gBody = scenario.bodies.first { it.id == grabbedId }
        val attractor = scenario.attractor()
        val dx = gBody.x - attractor.x
        val dy = gBody.y - attractor.y
        val dist = hypot(dx, dy)
        // The dashed ring uses the scenario's clamped radius for the body, not its current
        // distance, so it shows where the body will orbit.
        val ringRadiusWorld = scenario.clampedRadiusOf(gBody)
        val ringCenter = toScreen(attractor.x, attractor.y)
        val dashRadiusPx = scale * ringRadiusWorld
        drawCircle(
            color = trailColor(grabbedId).copy(alpha = 0.50f),
            radius = dashRadiusPx.toFloat(),
            center = ringCenter,
            style = Stroke(
                width = 3f, pathEffect = PathEffect.dashPathEffect(
                    floatArrayOf(16f, 14f), 0f
                )
            )
        )
        // Solid ghost (translucent disc on the ring, in the body's direction)
        if (dist > 1e-6) {
            // The ghost sits on the ring along the attractor-to-body direction. Example: attractor
            // (0, 0), body (3, 4), dist 5, ring 2 puts the ghost at (1.2, 1.6). The ghost is
            // skipped when the body sits on the attractor and has no direction.
            val ux = dx / dist
            val uy = dy / dist
            val ghostScreen =
                toScreen(attractor.x + ux * ringRadiusWorld, attractor.y + uy * ringRadiusWorld)
            // Body sizes are in dp, not world units, so they keep the same on-screen size at any
            // zoom.
            val ghostRadiusPx = with(density) { gBody.drawRadius.dp.toPx() }
            drawCircle(
                color = trailColor(grabbedId).copy(alpha = 0.35f),
                radius = ghostRadiusPx, center = ghostScreen
            )
        }
    }

    // bodies
    for (b in scenario.bodies) {
        // Bodies are drawn last so they cover their own trails and the ghost.
        val center = toScreen(b.x, b.y)
        val radiusPx = with(density) { b.drawRadius.dp.toPx() }
        drawBody(b, center, radiusPx, tempLean, scenario)
    }
}

/**
 * Picks the look by body id. Unknown ids are drawn as a plain MoonGray disc.
 */
private fun DrawScope.drawBody(
    body: Body,
    center: Offset,
    radiusPx: Float,
    tempLean: Float,
    scenario: Scenario
) {
    val r = radiusPx
    when (body.id) {
        "sun" -> {
            // Warm glow halo + inner core
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(SunGlow.copy(alpha = 0.45f), Color.Transparent),
                    center = center, radius = r * 2.4f
                ),
                radius = r * 2.4f, center = center
            )
            // The halo spans 2.4× the radius and fades to transparent; this core disc covers the
            // inner part.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(SunCore, SunGlow),
                    center = center, radius = r
                ), radius = r, center = center
            )
        }

        "earth" -> {
            // Cartoon blob with heat/cold tint baked in.
            val base = when {
                // A positive lean tints toward hot and a negative lean toward cold, but only when
                // the scenario defines that radius. Example: tempLean 0.5 with hotRadius set gives
                // a colour halfway between EarthBlue and TooHotTint.
                tempLean > 0f && scenario.hotRadius != null -> lerpColor(
                    EarthBlue,
                    TooHotTint,
                    tempLean
                )

                tempLean < 0f && scenario.coldRadius != null -> lerpColor(
                    EarthBlue, TooColdTint, -tempLean
                )

                else -> EarthBlue
            }
            // The base disc is drawn first, and the land patches and face go on top of it.
            drawCircle(color = base, radius = r, center = center)
            // continent blobs (two green patches)
            drawCircle(
                color = EarthLand, radius = r * 0.34f, center = center + Offset(-r * 0.32f, -r * 0.25f)
            )
            drawCircle(
                color = EarthLand, radius = r * 0.26f, center = center + Offset(r * 0.36f, r * 0.30f)
            )
            // Earth's face reacts to the lean; the moon's face is always drawn with a lean of 0.
            drawFace(center, r, tempLean)
            // sweat/ice signal
            if (tempLean > 0.55f) {
                // Beyond ±0.55 a signal appears: sweat drops on the upper right when hot, white
                // frost flecks on the left when cold. The same threshold switches the mouth in
                // `drawFace`.
                drawCircle(
                    color = IceBlue,
                    radius = r * 0.10f,
                    center = center + Offset(r * 0.75f, -r * 0.65f)
                )
                drawCircle(
                    color = IceBlue,
                    radius = r * 0.08f,
                    center = center + Offset(r * 0.95f, -r * 0.30f)
                )
            } else if (tempLean < -0.55f) {
                drawCircle(
                    Color.White.copy(alpha = 0.9f),
                    r * 0.07f,
                    center + Offset(-r * 0.85f, -r * 0.55f)
                )
                drawCircle(
                    Color.White.copy(alpha = 0.9f),
                    r * 0.05f,
                    center + Offset(-r * 1.05f, -r * 0.15f)
                )
                drawCircle(
                    Color.White.copy(alpha = 0.9f),
                    r * 0.06f,
                    center + Offset(-r * 0.70f, r * 0.10f)
                )
            }
        }

        "moon" -> {
            // Craters use a darkened MoonGray so they show against the base disc.
            drawCircle(color = MoonGray, radius = r, center = center)
            // craters
            drawCircle(
                compositeOverDark(MoonGray.copy(alpha = 0.5f)),
                r * 0.18f,
                center + Offset(-r * 0.30f, r * 0.28f)
            )
            drawCircle(
                compositeOverDark(MoonGray.copy(alpha = 0.5f)),
                r * 0.12f,
                center + Offset(r * 0.34f, -r * 0.10f)
            )
            // Passing 0 keeps the moon on the plain smile whatever the temperature.
            drawFace(center, r, 0f)
        }

        "mercury" -> {
            // Mercury, Venus and Mars are plain discs with no face.
            drawCircle(color = MercuryTan, radius = r, center = center)
        }

        "venus" -> {
            drawCircle(color = VenusCream, radius = r, center = center)
        }

        "mars" -> {
            drawCircle(color = MarsRed, radius = r, center = center)
        }

        else -> {
            // Fallback for any other id.
            drawCircle(color = MoonGray, radius = r, center = center)
        }
    }
}

/**
 * Draws eyes and a mouth scaled by the body radius `r`, so the face fits any body size.
 */
private fun DrawScope.drawFace(center: Offset, r: Float, tempLean: Float) {
    // Two large white eyes with dark pupils.
    val eyeDx = r * 0.28f
    // A negative y offset is upward on screen, so the eyes sit above the centre.
    val eyeDy = -r * 0.15f
    val eyeR = r * 0.09f
    drawCircle(
        Color.White,
        radius = eyeR * 1.6f,
        center = center + Offset(-eyeDx, eyeDy)
    )
    drawCircle(
        Color.White,
        radius = eyeR * 1.6f,
        center = center + Offset(eyeDx, eyeDy)
    )
    // Pupils are drawn after the whites so they appear on top.
    drawCircle(
        Color(0xFF1A1330),
        radius = eyeR,
        center = center + Offset(-eyeDx, eyeDy)
    )
    drawCircle(
        Color(0xFF1A1330),
        radius = eyeR,
        center = center + Offset(eyeDx, eyeDy)
    )
    // mouth — smile or happy squiggle
    val mouthY = center.y + r * 0.32f
    val mw = r * 0.26f
    val path = Path()
    // Uses the same ±0.55 threshold as the sweat and frost signals, so the wiggly mouth appears
    // together with them.
    if (tempLean > 0.55f || tempLean < -0.55f) {
        // cute small wiggle
        path.moveTo(center.x - mw, mouthY)
        path.quadraticTo(center.x - mw / 2, mouthY + r * 0.1f, center.x, mouthY)
        path.quadraticTo(center.x + mw / 2, mouthY - r * 0.1f, center.x + mw, mouthY)
    } else {
        path.moveTo(center.x - mw, mouthY)
        // Screen y grows downward, so a control point below the mouth ends curves the line down
        // into a smile.
        path.quadraticTo(
            center.x,
            mouthY + r * 0.22f,
            center.x + mw,
            mouthY
        )
    }
    drawPath(path, Color(0xFF1A1330), style = Stroke(width = r * 0.08f))
}

/**
 * Clamps `t` to 0..1 and blends each channel. Example: red 0.2 toward 1.0 at t = 0.5 gives 0.6.
 * The result is always opaque.
 */
private fun lerpColor(a: Color, b: Color, t: Float): Color {
    val k = t.coerceIn(0f, 1f)
    return Color(a.red + (b.red - a.red) * k, a.green + (b.green - a.green) * k, a.blue + (b.blue - a.blue) * k, 1f)
}
/**
 * Scales red and green by 0.55 and blue by 0.62. The input alpha is dropped and the result is
 * opaque.
 */
private fun compositeOverDark(c: Color): Color = Color(
    red = c.red * 0.55f, green = c.green * 0.55f, blue = c.blue * 0.62f, alpha = 1f
)
