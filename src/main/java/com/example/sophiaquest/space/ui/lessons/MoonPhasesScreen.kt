/*
 * Runs an interactive Moon-phase lesson where dragging on the orbit canvas turns the touch
 * direction into an orbit angle held in the shared elongation state. Both the top-down orbit
 * drawing and the small Earth-view Moon read that state, so they redraw whenever it changes. Each
 * drag event maps the angle to a phase through MoonPhaseMath and hands it to a local handler,
 * which plays a sound, speaks the phase name and records which phases have been seen. After eight
 * distinct phases, confetti, a fanfare, narration and a sticker save fire once for this screen
 * instance.
 */
package com.example.sophiaquest.space.ui.lessons

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.space.audio.ScriptKey
import com.example.sophiaquest.space.lessons.MoonPhaseMath
import com.example.sophiaquest.space.ui.components.SpaceBackground
import com.example.sophiaquest.theme.EarthBlue
import com.example.sophiaquest.theme.EarthLand
import com.example.sophiaquest.theme.MoonGray
import com.example.sophiaquest.theme.MoonLitFace
import com.example.sophiaquest.theme.SpaceSurface
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.theme.SunGlow
import com.example.sophiaquest.ui.components.ConfettiOverlay
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth

import kotlinx.coroutines.launch

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun MoonPhasesScreen(
    onBack: () -> Unit,
    narrator: Narrator,
    settings: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // Starting at PI puts the Moon opposite the New position, on the far side of Earth from the
    // Sun; this starting phase is not added to visited until the first drag.
    val elongation = remember { mutableDoubleStateOf(PI) } // radians, 0 = New
    // It is null until the first drag, so the first reported phase always counts as a change.
    val lastPhase = remember { mutableStateOf<MoonPhaseMath.Phase?>(null) }
    // A plain remembered set rather than Compose state, because it only feeds the count check in
    // onPhaseChanged and never drives a redraw.
    val visited = remember { mutableSetOf<MoonPhaseMath.Phase>() }
    // A counter rather than a flag: each increment gives ConfettiOverlay a new trigger value.
    var confetti by remember { mutableIntStateOf(0) }
    // Keeps the completion rewards to a single run, since visited.size stays at 8 on every later
    // phase change.
    var cycleDone by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so the intro is spoken once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { narrator.speak(ScriptKey.MOON_INTRO) }

    fun onPhaseChanged(phase: MoonPhaseMath.Phase) {
        // Drag events arrive many times per second, so this early return lets sound and speech
        // fire only when the phase actually changes, not while the finger stays within one phase.
        if (phase == lastPhase.value) return
        lastPhase.value = phase
        // Adding a phase that is already in the set does nothing, so revisiting phases never
        // raises the count.
        visited.add(phase)
        SoundSynth.playPop()
        narrator.speakText("Look — ${phase.spokenName}!")
        // Counts distinct phases, so the rewards fire on the eighth different phase reached, in
        // any order.
        if (visited.size == 8 && !cycleDone) {
            cycleDone = true
            confetti++
            SoundSynth.playFanfare()
            narrator.speak(ScriptKey.MOON_CYCLE_DONE, Narrator.Priority.ENQUEUE)
            // Launched in the remembered scope, so the drag handler does not wait on the
            // repository.
            scope.launch { settings.addSpaceSticker("moon_cycle") }
        }
    }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SpaceBackground(Modifier.fillMaxSize(), starCount = 80)

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ---- TOP BAR: back button + the Moon as seen from home ----
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(SpaceSurface, CircleShape)
                        .clickable { SoundSynth.playPop(); onBack() },
                    contentAlignment = Alignment.Center
                ) { Text("⬅️", fontSize = 20.sp) }

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .background(SpaceSurface.copy(alpha = 0.85f), RoundedCornerShape(20.dp))
                        .padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "From our window at home 🏠",
                        color = StarGold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // The small Moon reads elongation while drawing, so every drag that moves the
                    // orbit Moon also reshapes this Earth-view disc.
                    Canvas(modifier = Modifier.size(84.dp)) {
                        val c = Offset(size.width / 2f, size.height / 2f)
                        // Dividing by 2.4 instead of 2 leaves a margin of about 8% of the side, so
                        // the 2 px outline stays inside the canvas.
                        val r = size.minDimension / 2.4f
                        // The phase as seen from Earth for the current orbit position.
                        val fraction = MoonPhaseMath.illuminatedFraction(elongation.doubleValue).toFloat()
                        val litRight = MoonPhaseMath.isWaxing(elongation.doubleValue)
                        // Draw order matters: the dim base disc shows the dark part, the lit shape
                        // goes over it, and the outline goes last so it stays on top.
                        drawCircle(MoonGray.copy(alpha = 0.22f), radius = r, center = c)
                        drawPath(litMoonPath(c.x, c.y, r, fraction, litRight), MoonLitFace)
                        drawCircle(MoonGray.copy(alpha = 0.5f), radius = r, center = c, style = Stroke(width = 2f))
                    }
                }
            }

            // The orbit is drawn unrotated (Sun at the right, Earth at the centre); the drag
            // math converts a touch position into an orbit angle.
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .pointerInput(Unit) {
                        // Any drag on the canvas moves the Moon, not only a drag that starts on
                        // it, because only the finger's direction from the centre is used and its
                        // distance is discarded.
                        detectDragGestures { change, _ ->
                            val center = Offset(size.width / 2f, size.height / 2f)
                            // Screen y grows downward, so negate dy for the standard math angle.
                            val dy = -(change.position.y - center.y).toDouble()
                            val dx = (change.position.x - center.x).toDouble()
                            // atan2 gives an angle in -PI..PI measured counterclockwise from the
                            // Sun side. For example, a touch straight above the centre gives PI/2
                            // and one straight to the left gives PI.
                            elongation.doubleValue = atan2(dy, dx)
                            // The phase is recomputed on every drag event, and onPhaseChanged
                            // filters out the repeats.
                            onPhaseChanged(MoonPhaseMath.phaseAt(elongation.doubleValue))
                            // Consuming the change stops other pointer handlers from also acting
                            // on this drag.
                            change.consume()
                        }
                    }
            ) {
                val c = Offset(size.width / 2f, size.height / 2f)
                // Using 0.36 of the smaller side keeps the ring plus the Moon's radius inside the
                // canvas: 0.36 × 1.16 ≈ 0.42 of the side, which is under the 0.5 half-size.
                val ringR = min(size.width, size.height) * 0.36f

                // Sun off the right edge.
                val sun = Offset(size.width + ringR * 0.3f, c.y)
                // The Sun's centre lies 0.3 ringR past the right edge, and its glow radius of 1.6
                // ringR reaches back into the canvas, so only the glow is visible.
                drawCircle(
                    brush = Brush.radialGradient(listOf(SunGlow.copy(.8f), Color.Transparent), center = sun, radius = ringR * 1.6f),
                    radius = ringR * 1.6f,
                    center = sun
                )

                // Moon orbit ring.
                drawCircle(StarGold.copy(alpha = 0.18f), radius = ringR, center = c, style = Stroke(width = 3f))

                // Earth at center.
                drawCircle(EarthBlue, radius = ringR * 0.30f, center = c)
                drawCircle(EarthLand, radius = ringR * 0.10f, center = c + Offset(-ringR * 0.08f, -ringR * 0.07f))

                // The painted Moon follows the child's touch on the ring. Seen from above,
                // its half facing the Sun (right) is always lit.
                val moonX = c.x + (ringR * cos(elongation.doubleValue)).toFloat()
                // Subtracting the sine mirrors the negated dy in the drag handler, so the Moon is
                // painted in the same direction as the touch.
                val moonY = c.y - (ringR * sin(elongation.doubleValue)).toFloat()
                val moonR = ringR * 0.16f
                drawCircle(MoonGray.copy(alpha = 0.25f), radius = moonR, center = Offset(moonX, moonY))
                // Fraction 0.5 with litOnRight set gives a PARTIAL glyph with the minimum 0.5 px
                // terminator, so the Moon shows a right-hand half disc facing the Sun.
                drawPath(litMoonPath(moonX, moonY, moonR, 0.5f, true), MoonLitFace)
                drawCircle(MoonGray.copy(alpha = 0.6f), radius = moonR, center = Offset(moonX, moonY), style = Stroke(width = 2f))
            }

            Text(
                "Drag the Moon around our Earth!",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = 16.dp),
                color = StarGold,
                style = MaterialTheme.typography.titleMedium
            )
        }

        // Placed last in the Box so the confetti covers the whole lesson; it plays when the
        // confetti counter changes.
        ConfettiOverlay(trigger = confetti, modifier = Modifier.fillMaxSize())
    }
}

// Picks how to draw a Moon disc of radius r with the given lit fraction (clamped to 0..1).
fun moonGlyphSpec(r: Float, fraction: Float): MoonGlyphSpec {
    // Clamping makes out-of-range inputs behave as the ends of the range: 1.2 draws as full and
    // -0.1 as empty.
    val f = fraction.coerceIn(0f, 1f)
    // For partial phases the terminator half width is |2f − 1|·r. With r = 40, f = 0.25 gives 20
    // and a crescent, and f = 0.75 gives 20 and a gibbous shape. f = 0.5 gives 0, which is raised
    // to 0.5 so the terminator rect never has zero width.
    return when {
        f <= 0.01f -> MoonGlyphSpec(MoonGlyphKind.EMPTY, 0f, true)
        // At 99% or more the whole disc is drawn, and the half width r matches what the partial
        // formula gives at f = 1.
        f >= 0.99f -> MoonGlyphSpec(MoonGlyphKind.FULL, r, false)
        else -> MoonGlyphSpec(MoonGlyphKind.PARTIAL, (abs(2f * f - 1f) * r).coerceAtLeast(0.5f), f < 0.5f)
    }
}

/**
 * Builds a closed path covering only the lit part of a disc centred at (cx, cy); both callers draw
 * a dim full disc underneath for the dark part.
 */
fun litMoonPath(cx: Float, cy: Float, r: Float, fraction: Float, litOnRight: Boolean): Path {
    val path = Path()
    val spec = moonGlyphSpec(r, fraction)
    when (spec.kind) {
        // An empty Path draws nothing, leaving only the caller's dim disc.
        MoonGlyphKind.EMPTY -> return path
        MoonGlyphKind.FULL -> {
            path.addOval(Rect(cx - r, cy - r, cx + r, cy + r))
            return path
        }
        MoonGlyphKind.PARTIAL -> {
            // Outer semicircle on the lit side of the disc…
            val sign = if (litOnRight) 1f else -1f
            // Starts at the top of the disc, the point where the -90° arc below begins.
            path.moveTo(cx, cy - r)
            // Compose arc angles run clockwise from 3 o'clock, so sweeping +180° from the top
            // passes through the right side to the bottom, and −180° passes through the left.
            path.arcTo(Rect(cx - r, cy - r, cx + r, cy + r), -90f, sign * 180f, false)
            // …closed off by the terminator ellipse, bowing into the dark half for a
            // gibbous moon or into the lit half for a crescent.
            val term = spec.terminatorHalfWidth
            val bulge = if (spec.crescent) -sign * 180f else sign * 180f
            // Starts at the bottom (90°), where the outer arc ended, and runs back to the top. For
            // a crescent lit on the right the sweep is −180° through the right side, leaving a
            // thin sliver between the two arcs.
            path.arcTo(Rect(cx - term, cy - r, cx + term, cy + r), 90f, bulge, false)
            // Closing joins the terminator's end at the top back to the starting point.
            path.close()
            return path
        }
    }
}
