/*
 * Runs an interactive gravity-turn lesson: the user drags to set a launch tilt and taps Launch,
 * and the rocket either hops back to the ground or climbs into a circular orbit.
 * GravityTurn.outcome picks the branch from the tilt. A hop goes straight to GravitySim with a
 * fixed launch velocity, while an orbit first plays a timed Bezier ascent and then seeds the sim
 * with a tangential velocity. One frame loop steps a small FlightState machine and copies the
 * rocket Body's position into Compose state and a trail buffer, which the Canvas draws every
 * frame. After two counted revolutions, a sticker is passed to the repository at most once per
 * composition.
 */
package com.example.sophiaquest.space.ui.rocket

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.space.audio.ScriptKey
import com.example.sophiaquest.space.lessons.GravityTurn
import com.example.sophiaquest.space.lessons.RevolutionTracker
import com.example.sophiaquest.space.physics.Body
import com.example.sophiaquest.space.physics.GravitySim
import com.example.sophiaquest.space.physics.OrbitalMath
import com.example.sophiaquest.theme.EarthBlue
import com.example.sophiaquest.theme.EarthLand
import com.example.sophiaquest.theme.RocketCoral
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.theme.SunCore
import com.example.sophiaquest.theme.SunGlow
import com.example.sophiaquest.ui.components.ConfettiOverlay
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

import kotlinx.coroutines.launch

/**
 * Earth radius in world units; the pad is the point (0, SURFACE_R), straight above Earth's centre
 * at the origin.
 */
private const val SURFACE_R = 0.5

/**
 * Radius of the parking orbit, used for the insertion point, the insertion speed and the dashed
 * ring that is drawn.
 */
private const val ORBIT_R = 0.72

/** The sim time-scale used while airborne and while in orbit. */
private const val HOP_TIME_SCALE = 0.08

private const val ORBIT_TIME_SCALE = 0.25

/** Duration of the scripted ascent, in seconds. */
private const val ASCEND_SECONDS = 1.4

/**
 * The insertion point (ORBIT_R·sin15°, ORBIT_R·cos15°) lies 15° right of vertical, which is 75°
 * from the +x axis. It comes out at about (0.186, 0.695).
 */
private const val INSERT_COS = 0.9659 // cos(15°)
private const val INSERT_SIN = 0.2588 // sin(15°)

/** Slight under-speed on a hop relative to circular speed. */
private const val HOP_SPEED_FACTOR = 0.85

/**
 * Drag and launch handlers, the frame loop and drawing all share the remembered state below, so
 * they must stay inside this one composable scope.
 */
@Composable
fun GravityTurnLesson(
    narrator: Narrator,
    settings: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // Launch tilt in degrees from vertical; the drag handler keeps it within 0..70.
    var tiltDeg by remember { mutableFloatStateOf(0f) }
    var state by remember { mutableStateOf(FlightState.ON_PAD) }

    // Rocket position (world units) and heading (degrees, 0 = right).
    var rocketX by remember { mutableDoubleStateOf(0.0) }
    // Compose copies of the rocket Body's position; the Canvas reads these rather than the Body.
    var rocketY by remember { mutableDoubleStateOf(SURFACE_R) }
    // 90° points straight up; launch() sets it to 90 - tiltDeg.
    var rocketHeading by remember { mutableFloatStateOf(90f) }
    // Ascent progress from 0 to 1, reaching 1 after ASCEND_SECONDS of clamped frame time.
    var ascendT by remember { mutableFloatStateOf(0f) }
    // Increments once per frame. The Canvas reads it so that it redraws, and it also paces the
    // trail and the flame flicker.
    var frameTick by remember { mutableLongStateOf(0L) }
    // Each increment gives ConfettiOverlay a new trigger value.
    var confetti by remember { mutableIntStateOf(0) }
    // Never cleared by "Again", so the sticker branch runs at most once while this composable
    // stays in composition.
    var stickerGiven by remember { mutableStateOf(false) }

    // Reset on insertion and on "Again", so revolutions are counted from the current orbit only.
    val orbitTracker = remember { RevolutionTracker() }
    // A plain deque, not Compose state, so it is only seen on screen because the Canvas redraws
    // every frame.
    val trail = remember { ArrayDeque<Pair<Double, Double>>() } // (x, y) world positions
    val scope = rememberCoroutineScope()

    // ── The physics world (unit-Earth convention) ─────────────────────
    val earth = remember {
        // Earth sits at the origin with unit mass and is the attracting body.
        Body("earth", "Earth", mass = 1.0, x = 0.0, y = 0.0, vx = 0.0, vy = 0.0,
            attracts = true, kinematic = true)
    }
    val rocket = remember {
        // Rocket Body starts on the pad; launch() and orbit insertion write its position and
        // velocity directly.
        Body("rocket", "Rocket", mass = 0.0, x = 0.0, y = SURFACE_R, vx = 0.0, vy = 0.0)
    }
    // Only advanced in the FLYING and ORBITING states; during ASCENDING the rocket is placed by
    // the Bezier instead.
    val sim = remember { GravitySim(listOf(earth, rocket), stepSize = 0.0005) }

    // Appends a world point and keeps only the newest 80. Since callers push every second frame,
    // the trail spans about 160 frames.
    fun pushTrail(x: Double, y: Double) {
        trail.addLast(x to y)
        if (trail.size > 80) trail.removeFirst()
    }

    // Only acts from ON_PAD, so repeated taps or drags during a flight do nothing.
    fun launch() {
        if (state != FlightState.ON_PAD) return
        SoundSynth.playWhoosh()
        // Clears the trail before the new flight begins.
        trail.clear()
        val tiltRad = Math.toRadians(tiltDeg.toDouble())
        // Put the rocket on the pad, then release the chosen outcome.
        rocket.apply { x = 0.0; y = SURFACE_R }
        when (GravityTurn.outcome(tiltDeg.toDouble())) {
            GravityTurn.Outcome.HOP -> {
                // A hop launches at 85% of circular speed at the surface. At tilt 0, vx = 0 and vy
                // = v0, so the rocket goes straight up; at tilt 30°, vx = 0.5·v0.
                val v0 = OrbitalMath.circularSpeed(SURFACE_R) * HOP_SPEED_FACTOR
                rocket.vx = v0 * sin(tiltRad)
                rocket.vy = v0 * cos(tiltRad)
                state = FlightState.FLYING
            }
            GravityTurn.Outcome.ORBIT -> {
                // Restarts the ascent; the Body is not moved until insertion, so its old velocity
                // is unused while ascending.
                ascendT = 0f
                state = FlightState.ASCENDING
                narrator.speak(ScriptKey.ROCKET_A_ORBIT)
            }
        }
        // Syncs the drawn position and heading with the pad at once, before the frame loop runs
        // again.
        rocketX = rocket.x; rocketY = rocket.y
        rocketHeading = 90f - tiltDeg
    }

    // Speaks the intro once, when the composable first enters composition.
    LaunchedEffect(Unit) { narrator.speak(ScriptKey.ROCKET_A_INTRO) }

    // ── Frame loop ────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Zero marks "no previous frame", so the first frame only records its timestamp.
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) {
                    // Frame time in seconds, capped at 0.05 s so a long stall cannot make one huge
                    // jump in the ascent or the sim.
                    val dt = ((now - last) / 1e9).coerceAtMost(0.05)
                    when (state) {
                        FlightState.ASCENDING -> {
                            // With 1.4 s of ascent, a 16 ms frame adds about 0.0114; the value is
                            // clamped so that it ends at exactly 1.
                            ascendT = (ascendT + (dt / ASCEND_SECONDS)).toFloat().coerceAtMost(1f)
                            // Cubic ease lerp from launch point to insertion point.
                            val t = ascendT.toDouble()
                            // Smoothstep: ease is 0 and 1 at the ends with zero slope there, and
                            // 0.5 at t = 0.5.
                            val ease = t * t * (3 - 2 * t)
                            // Quadratic Bezier in world coords, from the pad (0, SURFACE_R) to the insertion point.
                            val ctrlX = 0.0
                            // The control point sits straight above the pad, so the path leaves
                            // vertically. The tangent at ease 0 is (0, 0.4), which gives a heading
                            // of 90°.
                            val ctrlY = 0.7
                            val endX = ORBIT_R * INSERT_SIN
                            val endY = ORBIT_R * INSERT_COS
                            val u = 1 - ease
                            // At ease 0.5 this gives x ≈ 0.25·0.186 ≈ 0.047 and y ≈ 0.125 + 0.35 +
                            // 0.174 ≈ 0.649.
                            rocketX = 2 * u * ease * ctrlX + ease * ease * endX
                            rocketY = u * u * SURFACE_R + 2 * u * ease * ctrlY + ease * ease * endY
                            // Heading follows the Bezier tangent (derivative).
                            val dx = 2 * u * ctrlX + 2 * ease * (endX - ctrlX)
                            // This is the derivative with respect to ease rather than time, but
                            // the direction is the same, and only the direction is used for the
                            // heading.
                            val dy = 2 * u * (ctrlY - SURFACE_R) + 2 * ease * (endY - ctrlY)
                            rocketHeading = Math.toDegrees(atan2(dy, dx)).toFloat()
                            // The trail is pushed every second frame, matching the flight branch.
                            if (frameTick % 2L == 0L) pushTrail(rocketX, rocketY)

                            if (ascendT >= 1f) {
                                // Insert: set velocity tangent to a circular orbit at the 75° point.
                                val vOrb = OrbitalMath.circularSpeed(ORBIT_R)
                                // Snaps the Body exactly to the Bezier end point, so the sim
                                // starts on the orbit radius.
                                rocket.x = endX
                                rocket.y = endY
                                // The velocity (cos15°, -sin15°)·vOrb is perpendicular to the
                                // position, because their dot product is R·v·(sin15·cos15 -
                                // cos15·sin15) = 0. This makes the motion clockwise on screen.
                                rocket.vx = vOrb * INSERT_COS
                                rocket.vy = -vOrb * INSERT_SIN
                                orbitTracker.reset()
                                state = FlightState.ORBITING
                            }
                        }
                        FlightState.FLYING, FlightState.ORBITING -> {
                            // Sim time runs slower than wall time, at 0.08× for a hop and 0.25×
                            // for an orbit.
                            val scale = if (state == FlightState.FLYING) HOP_TIME_SCALE else ORBIT_TIME_SCALE
                            sim.advance(dt * scale)
                            rocketX = rocket.x
                            rocketY = rocket.y
                            // Below this speed the heading is left at its last value rather than
                            // taken from a small velocity.
                            if (rocket.speed() > 0.4) {
                                rocketHeading = Math.toDegrees(atan2(rocket.vy, rocket.vx)).toFloat()
                            }
                            if (frameTick % 2L == 0L) pushTrail(rocketX, rocketY)

                            // Landing detection (hop only).
                            val r = hypot(rocket.x, rocket.y)
                            // Radial velocity sign: a negative value means the rocket is moving
                            // toward Earth's centre.
                            val rdotv = rocket.x * rocket.vx + rocket.y * rocket.vy
                            // Landing needs both conditions, so the launch frame at r = SURFACE_R,
                            // where rdotv > 0, is not counted.
                            if (state == FlightState.FLYING && r <= SURFACE_R && rdotv < 0) {
                                state = FlightState.PARACHUTE
                                SoundSynth.playPop()
                                narrator.speak(ScriptKey.ROCKET_A_HOP)
                            }

                            // update is fed every orbiting frame; its true result marks a counted
                            // event, after which revolutions is checked.
                            if (state == FlightState.ORBITING && orbitTracker.update(rocket.x, rocket.y)) {
                                if (orbitTracker.revolutions >= 2 && !stickerGiven) {
                                    stickerGiven = true
                                    confetti++
                                    SoundSynth.playFanfare()
                                    // The repository call runs in the composition-bound scope, so
                                    // it does not block the frame loop.
                                    scope.launch { settings.addSpaceSticker("orbit_made") }
                                }
                            }
                        }
                        else -> Unit
                    }
                }
                // Recorded on every frame, including ones that skip the state logic, so the next
                // dt is measured from this frame.
                last = now
                frameTick++
            }
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        // ── World canvas ──
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // Dragging maps the finger's x offset from the centre to tilt. For example, at
                    // 3/4 of the width, (0.25w / 0.5w)·90 = 45°, and anywhere left of the centre
                    // clamps to 0.
                    detectDragGestures { change, _ ->
                        if (state == FlightState.ON_PAD) {
                            val cx = size.width / 2f
                            // The tilt changes only while on the pad, but the gesture is consumed
                            // in every state.
                            tiltDeg = (((change.position.x - cx) / (size.width / 2f)) * 90f)
                                .coerceIn(0f, 70f)
                        }
                        change.consume()
                    }
                }
        ) {
            // Reading the tick makes this draw block depend on it.
            frameTick // read the tick so the canvas redraws every frame
            // One world unit spans half the smaller screen side, so Earth's radius is a quarter of
            // that side.
            val rWorld = min(size.width, size.height) / 2f
            val cx = size.width / 2f
            // Earth's centre sits at 96% of the height, so only the top of the planet shows. World
            // y is flipped because screen y grows downward.
            val cy = size.height * 0.96f // Earth bottom hugging

            // Converts world coordinates to pixels using the centre and scale above.
            fun toScreen(wx: Double, wy: Double) = Offset(
                cx + (wx * rWorld).toFloat(),
                cy - (wy * rWorld).toFloat()
            )

            // Earth.
            drawCircle(
                color = EarthBlue,
                radius = rWorld * SURFACE_R.toFloat(),
                center = Offset(cx, cy)
            )
            // Green landmass.
            drawCircle(
                color = EarthLand,
                radius = rWorld * SURFACE_R.toFloat() * 0.25f,
                center = toScreen(-0.12, 0.39)
            )

            // Parking orbit ring.
            drawCircle(
                color = StarGold.copy(alpha = 0.15f),
                radius = rWorld * ORBIT_R.toFloat(),
                center = Offset(cx, cy),
                style = Stroke(width = 3f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 12f)))
            )

            // Trail.
            trail.forEachIndexed { i, p ->
                val alpha = (i + 1f) / trail.size
                // Alpha rises linearly from the oldest point to the newest; with 80 points the
                // oldest is 1/80·0.3 and the newest is 0.3.
                drawCircle(
                    Color.White.copy(alpha = alpha * 0.3f),
                    radius = 3.5f,
                    center = toScreen(p.first, p.second)
                )
            }

            // Rocket sprite: triangle pointing along heading, flame if thrusting.
            val pos = if (state == FlightState.ON_PAD) toScreen(0.0, SURFACE_R) else toScreen(rocketX, rocketY)
            // On the pad the heading comes live from tiltDeg; under the parachute the rocket is
            // drawn pointing straight up.
            val headingRad = if (state == FlightState.ON_PAD) Math.toRadians(90.0 - tiltDeg)
            else if (state == FlightState.PARACHUTE) Math.toRadians(90.0)
            else Math.toRadians(rocketHeading.toDouble())
            // The flame shows during the ascent, and on a hop only while the rocket is moving away
            // from Earth.
            val thrusting = state == FlightState.ASCENDING ||
                (state == FlightState.FLYING && (rocket.x * rocket.vx + rocket.y * rocket.vy) > 0)
            if (thrusting) {
                // The flicker factor stays between 0.75 and 1.25 and scales the flame length and
                // core size.
                val flick = (1f + 0.25f * sin(((frameTick % 100) * 0.9f).toDouble()).toFloat())
                // The flame is built from points behind the rocket (heading + π). The y terms are
                // subtracted because screen y points down.
                val base = Offset(
                    pos.x + (cos(headingRad + Math.PI) * 16).toFloat(),
                    pos.y - (sin(headingRad + Math.PI) * 16).toFloat()
                )
                val flame = Offset(
                    pos.x + (cos(headingRad + Math.PI) * 34 * flick).toFloat(),
                    pos.y - (sin(headingRad + Math.PI) * 34 * flick).toFloat()
                )
                // The flame's two base corners sit 7 px from the base, at ±1.9 rad either side of
                // the rear direction.
                val fl = Offset(base.x + (cos(headingRad + Math.PI + 1.9) * 7).toFloat(), base.y - (sin(headingRad + Math.PI + 1.9) * 7).toFloat())
                val fr = Offset(base.x + (cos(headingRad + Math.PI - 1.9) * 7).toFloat(), base.y - (sin(headingRad + Math.PI - 1.9) * 7).toFloat())
                val flamePath = Path().apply { moveTo(flame.x, flame.y); lineTo(fl.x, fl.y); lineTo(fr.x, fr.y); close() }
                drawPath(flamePath, SunGlow)
                drawCircle(SunCore.copy(alpha = 0.9f), radius = 6f * flick, center = base)
            }
            // The rocket is a triangle: the nose is 26 px ahead, and the two rear corners are 14
            // px out at ±2.5 rad from the heading.
            val nose = Offset(pos.x + (cos(headingRad) * 26).toFloat(), pos.y - (sin(headingRad) * 26).toFloat())
            val left = Offset(pos.x + (cos(headingRad + 2.5) * 14).toFloat(), pos.y - (sin(headingRad + 2.5) * 14).toFloat())
            val right = Offset(pos.x + (cos(headingRad - 2.5) * 14).toFloat(), pos.y - (sin(headingRad - 2.5) * 14).toFloat())
            val rocketPath = Path().apply { moveTo(nose.x, nose.y); lineTo(left.x, left.y); lineTo(right.x, right.y); close() }
            drawPath(rocketPath, RocketCoral)

            // A 180° arc drawn above the rocket's position forms the dome.
            if (state == FlightState.PARACHUTE) {
                // tiny parachute dome
                drawArc(
                    color = Color.White.copy(alpha = 0.9f),
                    startAngle = 180f, sweepAngle = 180f, useCenter = false,
                    topLeft = Offset(pos.x - 24f, pos.y - 56f), size = Size(48f, 40f),
                    style = Stroke(width = 5f)
                )
            }
        }

        // ── Controls ──
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The arrow reflects whether the tilt is below GravityTurn.ORBIT_TILT_DEG.
            Text(
                text = "Tilt: ${tiltDeg.toInt()}°  ${if (tiltDeg < GravityTurn.ORBIT_TILT_DEG) "⬆️" else "↗️"}",
                color = StarGold,
                fontSize = 18.sp
            )
            Button(
                onClick = {
                    when (state) {
                        FlightState.ON_PAD -> launch()
                        // "Again" only resets the state, tracker and trail; the Body returns to
                        // the pad on the next launch().
                        FlightState.PARACHUTE, FlightState.ORBITING -> {
                            state = FlightState.ON_PAD
                            orbitTracker.reset()
                            trail.clear()
                        }
                        else -> Unit
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StarGold),
                shape = RoundedCornerShape(26.dp)
            ) {
                // While ASCENDING or FLYING the button shows "…" and its click does nothing.
                Text(
                    text = when (state) {
                        FlightState.ON_PAD -> "🚀 Launch!"
                        FlightState.PARACHUTE, FlightState.ORBITING -> "🔁 Again!"
                        else -> "…"
                    },
                    fontSize = 20.sp,
                    color = Color(0xFF1A1330)
                )
            }
        }

        // Drawn last, so it sits above the canvas and controls.
        ConfettiOverlay(trigger = confetti, modifier = Modifier.fillMaxSize())
    }
}
