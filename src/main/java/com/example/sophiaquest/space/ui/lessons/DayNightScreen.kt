package com.example.sophiaquest.space.ui.lessons

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.space.audio.ScriptKey
import com.example.sophiaquest.space.lessons.DayNightTracker
import com.example.sophiaquest.space.theme.SpaceNight
import com.example.sophiaquest.space.ui.components.SpaceBackground
import com.example.sophiaquest.theme.EarthBlue
import com.example.sophiaquest.theme.EarthLand
import com.example.sophiaquest.theme.SpaceSurface
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.theme.SunGlow
import com.example.sophiaquest.ui.components.ConfettiOverlay
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.launch
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

private const val TWO_PI = (2 * Math.PI).toFloat()

/**
 * Day/night lesson: the child spins Earth by dragging around the screen. A little house on Earth's
 * rim turns toward the sun (sunrise) or away from it (sunset). Three sunrises finish the lesson
 * with confetti and a space sticker.
 *
 * @param onBack Callback invoked when the child taps the back button.
 * @param narrator TTS voice to speak lesson intro and milestone reactions.
 * @param settings Repository used to award the space sticker.
 */
@Composable
fun DayNightScreen(
    onBack: () -> Unit,
    narrator: Narrator,
    settings: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    var rotation by remember { mutableFloatStateOf(0f) }
    var spinVelocity by remember { mutableFloatStateOf(0f) }
    var frameTick by remember { mutableLongStateOf(0L) }
    var lastSpokenNs by remember { mutableLongStateOf(0L) }
    var sunrises by remember { mutableIntStateOf(0) }
    var confetti by remember { mutableIntStateOf(0) }
    var done by remember { mutableStateOf(false) }

    val tracker = remember { DayNightTracker() }
    // Non-null while a finger is down. The frame loop only coasts when it is null, so drag and
    // momentum never both move rotation.
    var lastTouchAngle by remember { mutableStateOf<Float?>(null) }
    val scope = rememberCoroutineScope()

    // Sun sits to the right of Earth (angle 0).
    val sunAngle = 0.0

    LaunchedEffect(Unit) { narrator.speak(ScriptKey.DAYNIGHT_INTRO) }

    // Runs while the screen is shown: applies spin momentum and detects sunrise/sunset.
    LaunchedEffect(Unit) {
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                // Frame loop: Updates Earth's rotation based on time
                if (last != 0L) {
                    // Frame gap converted to seconds and capped at 0.05 s, so a long pause (such
                    // as returning from background) cannot throw Earth through a huge jump in one
                    // frame.
                    val dt = ((now - last) / 1_000_000_000f).coerceAtMost(0.05f)
                    // After the finger lifts, Earth keeps spinning and gradually slows down.
                    if (lastTouchAngle == null && spinVelocity != 0f) {
                        rotation += spinVelocity * dt
                        // Friction: velocity bleeds off until the spin dies out
                        spinVelocity *= (1f - 1.8f * dt).coerceAtLeast(0f)
                        // Without this cutoff the multiplication would only approach zero, and the
                        // coast branch would keep running every frame.
                        if (kotlin.math.abs(spinVelocity) < 0.05f) spinVelocity = 0f
                    }
                    // Voice lines are throttled to one per 1.5 s; sunrises are still counted even
                    // when the narration is skipped.
                    val canSpeak = now - lastSpokenNs > 1_500_000_000L
                    // The tracker gets the raw, unwrapped rotation, which can grow past ±2π during
                    // long spins.
                    when (tracker.update(rotation.toDouble(), sunAngle)) {
                        DayNightTracker.Event.SUNRISE -> {
                            // Counted on every sunrise event, so spinning back and forth can also
                            // reach the goal.
                            sunrises += 1
                            if (canSpeak) {
                                lastSpokenNs = now
                                SoundSynth.playChime()
                                narrator.speak(ScriptKey.DAYNIGHT_SUNRISE)
                            }
                            // The done flag makes the finish (confetti, closing line, sticker)
                            // happen once, even though sunrises keeps climbing past 3.
                            if (sunrises >= 3 && !done) {
                                done = true
                                confetti++
                                // ENQUEUE: waits its turn after the current sunrise line.
                                narrator.speak(
                                    ScriptKey.DAYNIGHT_DONE,
                                    Narrator.Priority.ENQUEUE
                                )
                                // The sticker is saved in a coroutine so the frame callback does
                                // not wait on the repository.
                                scope.launch { settings.addSpaceSticker("day_made") }
                            }
                        }

                        DayNightTracker.Event.SUNSET -> {
                            if (canSpeak) {
                                lastSpokenNs = now
                                narrator.speak(ScriptKey.DAYNIGHT_SUNSET)
                            }
                        }

                        null -> Unit
                    }
                }
                // The first frame only records the timestamp; with last = 0 there is no earlier
                // frame to measure dt from.
                last = now
                // Bumping this state each frame is what makes the Canvas redraw while Earth
                // coasts.
                frameTick++
            }
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SpaceBackground(Modifier.fillMaxSize(), starCount = 80)
        Canvas(
            modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                detectDragGestures(
                    onDragStart = { offset ->
                        // Angle of the touch around the centre starts the angular tracking; any spin stops.
                        val c = Offset(size.width / 2f, size.height / 2f)
                        lastTouchAngle =
                            atan2(-(offset.y - c.y), offset.x - c.x)
                        spinVelocity = 0f
                    },
                    onDragEnd = { lastTouchAngle = null },
                    onDragCancel = { lastTouchAngle = null },
                    // Incremental rotation
                    onDrag = { change, _ ->
                        // Treat the screen as a dial around its centre.
                        val c = Offset(size.width / 2f, size.height / 2f)
                        val angle = atan2(
                            -(change.position.y - c.y),
                            change.position.x - c.x
                        )
                        val prev = lastTouchAngle
                        if (prev != null) { // Compute difference from previous angle delta.
                            var delta = angle - prev
                            //Keeps delta between -π and +π in case the angle crosses ±180°.
                            if (delta > Math.PI) delta -= TWO_PI
                            // Example: prev = 3.1, angle = -3.1 gives a raw delta of -6.2; adding
                            // 2π yields about +0.08, a small forward turn instead of a near-full
                            // reverse spin.
                            if (delta < -Math.PI) delta += TWO_PI
                            rotation += delta // Add delta to rotation; spin velocity is capped at ±3.5 rad/s.
                            // Velocity assumes roughly 60 drag events per second: a 0.02 rad step
                            // gives 1.2 rad/s, and a 0.1 rad step would give 6 rad/s but is capped
                            // to 3.5.
                            spinVelocity = (delta * 60f).coerceIn(-3.5f, 3.5f)
                        }
                        lastTouchAngle = angle
                        change.consume()
                    }
                )
            }
        ) {
            @Suppress("UNUSED_VARIABLE")
            val tick = frameTick //makes Canvas re-run
            val c = Offset(size.width / 2f, size.height / 2f)
            val r = minOf(size.width, size.height) * 0.32f

            // Sun + its light to the right.
            val sun = Offset(size.width + r * 0.4f, c.y)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(SunGlow.copy(alpha = 0.85f), Color.Transparent),
                    center = sun, radius = r * 1.8f
                ),
                radius = r * 1.8f, center = sun
            )

            // Earth with two patches of land.
            drawCircle(EarthBlue, r, c)
            drawCircle(EarthLand, r * 0.3f, c + Offset(-r * 0.3f, -r * 0.25f))
            drawCircle(EarthLand, r * 0.22f, c + Offset(r * 0.28f, r * 0.3f))

            // Night shade: the half of Earth facing away from the sun.
            // drawArc start 90 sweep 180 = left half of the circle.
            drawArc(
                color = SpaceNight.copy(alpha = 0.62f),
                startAngle = 90f,
                sweepAngle = 180f,
                useCenter = true,
                topLeft = Offset(c.x - r, c.y - r),
                size = Size(r * 2f, r * 2f)
            )

            // The little house on Earth's rim: lit while it faces the sun.
            val ha = rotation
            // The y offset is subtracted because screen y points down, which keeps angle 0 on the
            // right (toward the sun) and positive rotation counterclockwise, matching the flipped
            // atan2 in the drag handler.
            val hx = c.x + cos(ha) * r * 0.92f
            val hy = c.y - sin(ha) * r * 0.92f
            // cos > 0: the house is on the sun-facing side.
            val lit = cos(ha - sunAngle.toFloat()) > 0f
            val houseCol = if (lit) StarGold else Color(0xFF8A93C4)
            val hs = r * 0.13f
            drawRect(houseCol, Offset(hx - hs / 2, hy - hs / 2), Size(hs, hs))
            val roof = Path().apply {
                moveTo(hx - hs * 0.65f, hy - hs / 2)
                lineTo(hx, hy - hs * 1.2f)
                lineTo(hx + hs * 0.65f, hy - hs / 2)
                close()
            }
            drawPath(roof, houseCol)
            if (!lit) {
                // At night: two small stars above the house.
                drawCircle(
                    Color.White.copy(alpha = 0.9f), hs * 0.12f,
                    Offset(hx - hs * 1.0f, hy - hs * 1.8f)
                )
                drawCircle(
                    Color.White.copy(alpha = 0.7f), hs * 0.09f,
                    Offset(hx + hs * 0.9f, hy - hs * 2.1f)
                )
            } else {
                // In sunshine: a warm glow ring around the house.
                drawCircle(
                    SunGlow.copy(alpha = 0.5f), hs * 0.8f, Offset(hx, hy - hs * 0.4f),
                    style = Stroke(width = 3f)
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(48.dp).background(SpaceSurface, CircleShape)
                    .clickable { SoundSynth.playPop(); onBack() },
                contentAlignment = Alignment.Center
            ) { Text("⬅️", fontSize = 20.sp) }
            // At most five sun icons are shown, however many sunrises have happened.
            Text("🌅 ".repeat(sunrises.coerceAtMost(5)), fontSize = 22.sp)
        }

        // Each increment of confetti fires the overlay; it is increased only once, when the lesson
        // is finished.
        ConfettiOverlay(trigger = confetti, modifier = Modifier.fillMaxSize())
    }
}
