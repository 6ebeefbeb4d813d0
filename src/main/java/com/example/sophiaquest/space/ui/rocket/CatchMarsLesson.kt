/*
 * A Compose game screen in which the player drags to aim a rocket from Earth, launches it, and
 * tries to meet Mars on its orbit. Dragging sets aimDeg, and a preview shot is simulated for each
 * whole degree and attempt. The Launch button copies that preview into shot and switches to
 * FLYING. A frame loop then walks the rocket along its precomputed path to the closest approach,
 * judges hit or miss against the hint ladder's capture radius, and moves to CAUGHT or MISSED.
 * Misses feed the ladder; from the second one on, a background solve produces a pulsing aim ring.
 */
package com.example.sophiaquest.space.ui.rocket

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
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
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.space.audio.ScriptKey
import com.example.sophiaquest.space.lessons.HintLadder
import com.example.sophiaquest.space.physics.CatchMars
import com.example.sophiaquest.theme.EarthBlue
import com.example.sophiaquest.theme.MarsRed
import com.example.sophiaquest.theme.RocketCoral
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.theme.SunCore
import com.example.sophiaquest.theme.SunGlow
import com.example.sophiaquest.ui.components.ConfettiOverlay
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * CATCH MARS — launch a rocket from Earth and meet Mars where it's GOING,
 * not where it is.
 *
 * Interaction ("aim-and-fire", not continuous steering):
 *  • The yellow aim line shows the launch direction. Drag with one finger to
 *    point it at the finger.
 *  • The rocket AUTO-FLIES along its precomputed path; at its closest
 *    approach Mars is either caught or missed.
 *  • After the second miss an AIM GHOST (pulsing yellow ring) appears at the
 *    solver's direction.
 *
 * Mars starts at a different longitude each attempt so play never
 * memorizes one angle.
 */
@Composable
fun CatchMarsLesson(
    narrator: Narrator,
    settings: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // The button moves the phase from AIMING to FLYING, and the frame loop moves it from FLYING to
    // CAUGHT or MISSED; from either of those, the button returns it to AIMING.
    var state by remember { mutableStateOf(MarsState.AIMING) }
    // Each retry adds 25 degrees to Mars's start; for example, attempt 2 starts Mars 50 degrees
    // past MARS_START_LEAD_DEG.
    var attempt by remember { mutableIntStateOf(0) }
    // Mars starts at a different longitude each attempt.
    val marsStartRad = Math.toRadians(CatchMars.MARS_START_LEAD_DEG + attempt * 25.0)

    // Degrees counterclockwise from the world +x axis, as produced by atan2 in the drag handler,
    // so values fall in -180..180.
    var aimDeg by remember { mutableFloatStateOf(40f) }
    var shot by remember { mutableStateOf<CatchMars.Shot?>(null) }
    // Index into the shot's rocketPath and marsPath; reset to 0 on each launch.
    var flightIndex by remember { mutableIntStateOf(0) }
    val ladder = remember { HintLadder() }
    // Solver direction in radians, used directly with cos/sin when drawn; null means no ghost is
    // shown.
    var hintAim by remember { mutableStateOf<Double?>(null) }
    // Compose-visible copy of ladder.misses, so the hint effect can be keyed on it; it is reset
    // only after a catch, so misses add up across retries.
    var missCount by remember { mutableIntStateOf(0) }
    var confetti by remember { mutableIntStateOf(0) }
    // Frame time in seconds, written every frame while aiming or flying; it drives the ghost pulse
    // and the per-frame redraw.
    var pulse by remember { mutableFloatStateOf(0f) }
    val scope = rememberCoroutineScope()

    // Live preview (shown while still AIMING).
    // Keyed on the whole degree + attempt, so drags within a degree reuse the
    // last simulated preview.
    val aimKey = aimDeg.toInt()
    // toInt truncates toward zero, so 40.1° and 40.9° share key 40, and the launched shot uses
    // that whole degree rather than the exact drawn aim.
    val preview = remember(aimKey, attempt) {
        CatchMars.simulateShot(Math.toRadians(aimKey.toDouble()), marsStartRad)
    }

    LaunchedEffect(Unit) { narrator.speak(ScriptKey.ROCKET_B_INTRO) }

    // The aim ghost appears at the solver's aim after the second miss.
    // The solve runs off the main thread.
    LaunchedEffect(missCount, attempt) {
        // The null check stops repeated solves; a retry clears hintAim and changes attempt, so
        // with two or more misses already counted, the ghost is solved again at once for the new
        // Mars start.
        if (missCount >= 2 && hintAim == null) {
            hintAim = withContext(Dispatchers.Default) {
                CatchMars.solveAim(marsStartRad)
            }
            narrator.speak(ScriptKey.ROCKET_B_HINT)
        }
    }

    // Auto-fly: while FLYING, advance one path step per frame; while AIMING,
    // keep the pulse ticking.
    LaunchedEffect(state) {
        // In AIMING the loop only ticks pulse until a state change restarts this effect; in MISSED
        // and CAUGHT nothing ticks, so per-frame redrawing stops.
        if (state != MarsState.FLYING) {
            while (state == MarsState.AIMING) { withFrameNanos { pulse = it / 1e9f } }
            return@LaunchedEffect
        }
        while (true) {
            withFrameNanos { pulse = it / 1e9f }
            val s = shot ?: break
            // The rocket moves one path sample per frame, whatever the frame duration, so its
            // on-screen speed follows the display's refresh rate.
            flightIndex++
            if (flightIndex >= s.closestIndex) {
                // The outcome is judged only at closestIndex; path samples beyond it are never
                // animated.
                if (s.isHit(ladder.captureRadius)) {
                    state = MarsState.CAUGHT
                    confetti++
                    SoundSynth.playFanfare()
                    narrator.speak(ScriptKey.ROCKET_B_SUCCESS)
                    // The sticker write goes into the composition scope because changing state
                    // re-keys and cancels this effect, which would otherwise cancel the write.
                    scope.launch { settings.addSpaceSticker("mars_caught") }
                } else {
                    state = MarsState.MISSED
                    ladder.miss()
                    // Read after miss() so the count includes this miss.
                    missCount = ladder.misses
                    SoundSynth.playDriftAway()
                    narrator.speak(ScriptKey.ROCKET_B_MISS_GHOST)
                }
                break
            }
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(state) {
                    if (state == MarsState.AIMING) {
                        detectDragGestures { change, _ ->
                            val u = min(size.width, size.height) / 3.6f
                            val earth = Offset(size.width / 2f + 1f * u, size.height / 2f)
                            // point the aim at the finger
                            val dy = -(change.position.y - earth.y)   // screen → world
                            val dx = change.position.x - earth.x
                            aimDeg = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
                            change.consume()
                        }
                    }
                }
        ) {
            // Reading the state inside the draw block makes the canvas invalidate whenever pulse
            // changes.
            pulse // read so the canvas redraws every frame
            // One world unit is u pixels, so the shorter side spans 3.6 units; for example, a
            // 1080×1920 view gives u = 300.
            val u = min(size.width, size.height) / 3.6f
            val c = Offset(size.width / 2f, size.height / 2f)

            // Sun
            drawCircle(
                brush = Brush.radialGradient(listOf(SunCore, SunGlow), center = c, radius = u * 0.18f),
                radius = u * 0.18f, center = c
            )
            // Faint orbit guides
            drawCircle(color = StarGold.copy(alpha = 0.10f), radius = (u * CatchMars.EARTH_RADIUS).toFloat(), center = c, style = Stroke(2f))
            drawCircle(color = StarGold.copy(alpha = 0.10f), radius = (u * CatchMars.MARS_RADIUS).toFloat(), center = c, style = Stroke(2f))

            val sh = if (state == MarsState.AIMING) preview else shot
            // fi is clamped to the last rocketPath index; with no shot it is 0.
            val fi = if (state == MarsState.AIMING) 0 else flightIndex.coerceAtMost(sh?.rocketPath?.size?.minus(1) ?: 0)

            // Earth at its start position (1, 0)
            drawCircle(color = EarthBlue, radius = u * 0.09f, center = toScreen(c, u, 1.0, 0.0))

            if (sh != null) {
                // Mars (current, with a dim marker at its start position after a miss)
                val marsIdx = when (state) {
                    MarsState.AIMING -> 0
                    MarsState.MISSED, MarsState.CAUGHT -> sh.closestIndex
                    else -> fi
                }.coerceAtMost(sh.marsPath.size - 1)
                val (mx, my) = sh.marsPath[marsIdx]
                // After a miss, a faint copy at Mars's start sits beside its position at closest
                // approach.
                if (state == MarsState.MISSED) {
                    val start = toScreen(c, u, sh.marsPath.first().first, sh.marsPath.first().second)
                    drawCircle(color = MarsRed.copy(alpha = 0.30f), radius = u * 0.08f, center = start)
                }
                drawCircle(color = MarsRed, radius = u * 0.08f, center = toScreen(c, u, mx, my))

                // Rocket trail
                val drawCount = if (state == MarsState.AIMING) sh.closestIndex else fi
                var t = 0
                // Every sixth sample becomes a dot; the clamp keeps the last step inside the path.
                while (t <= drawCount) {
                    val (rx0, ry0) = sh.rocketPath[t.coerceAtMost(sh.rocketPath.size - 1)]
                    drawCircle(color = Color.White.copy(alpha = 0.35f), radius = 3f, center = toScreen(c, u, rx0, ry0))
                    t += 6
                }
                // Rocket now
                if (state != MarsState.AIMING) {
                    // fi is already clamped, so this index stays in range.
                    val (rx0, ry0) = sh.rocketPath[fi]
                    drawCircle(color = RocketCoral, radius = u * 0.045f, center = toScreen(c, u, rx0, ry0))
                }
            }

            // Aim line
            if (state == MarsState.AIMING) {
                val aimRad = Math.toRadians(aimDeg.toDouble())
                val from = toScreen(c, u, 1.0, 0.0)
                // A fixed-length line, 0.45u long, with y subtracted to turn world up into screen
                // up.
                val to = Offset(
                    from.x + (cos(aimRad) * u * 0.45).toFloat(),
                    from.y - (sin(aimRad) * u * 0.45).toFloat()
                )
                drawLine(color = StarGold, start = from, end = to, strokeWidth = 8f)
                // aim ghost at the solver's direction, pulsing
                hintAim?.let { ga ->
                    val gp = 0.5f + 0.5f * sin(pulse * 5f)
                    // Placed at 0.55u, just past the aim line's tip, so the ring does not hide the
                    // line.
                    val gto = Offset(
                        from.x + (cos(ga) * u * 0.55).toFloat(),
                        from.y - (sin(ga) * u * 0.55).toFloat()
                    )
                    drawCircle(color = StarGold.copy(alpha = 0.25f + 0.35f * gp), radius = u * 0.07f, center = gto)
                }
            }
        }

        // Primary button — launch / try again / once more
        Button(
            onClick = {
                when (state) {
                    MarsState.AIMING -> {
                        // The launched shot is the current preview, so the flight matches the
                        // trail the player just saw.
                        shot = preview
                        flightIndex = 0
                        SoundSynth.playWhoosh()
                        state = MarsState.FLYING
                    }
                    MarsState.MISSED -> {
                        // A retry after a miss keeps the ladder and missCount, so hints and the
                        // capture radius carry over.
                        attempt++
                        hintAim = null
                        state = MarsState.AIMING
                    }
                    MarsState.CAUGHT -> {
                        attempt++
                        hintAim = null
                        // After a catch the ladder and miss count start fresh, so the ghost needs
                        // two new misses.
                        ladder.reset()
                        missCount = 0
                        state = MarsState.AIMING
                    }
                    // Presses during flight do nothing; the label shows "…".
                    MarsState.FLYING -> Unit
                }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(16.dp)
                .height(60.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StarGold)
        ) {
            Text(
                text = when (state) {
                    MarsState.AIMING -> "🚀 Launch!"
                    MarsState.MISSED -> "🔁 Try again!"
                    MarsState.CAUGHT -> "🎉 Once more!"
                    MarsState.FLYING -> "…"
                },
                fontSize = 20.sp,
                color = Color(0xFF1A1330)
            )
        }

        // Receives the counter that goes up once per catch.
        ConfettiOverlay(trigger = confetti, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Maps world coordinates (Sun at origin, y up) to pixels around center c; for example, c = (540,
 * 960) and u = 300 map (1, 0) to (840, 960).
 */
private fun toScreen(c: Offset, u: Float, wx: Double, wy: Double) =
    Offset((c.x + u * wx).toFloat(), (c.y - u * wy).toFloat())
