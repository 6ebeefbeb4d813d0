/*
 * Builds an orbit lesson screen in which a frame-driven coroutine advances a sun-family
 * simulation, multiplying each step by the speed the slider sets. The loop also bumps a frame
 * counter that the Canvas reads, so the bodies are redrawn every frame from the scenario's current
 * positions. Earth's offset from the Sun goes to a revolution tracker each frame, and each
 * completed loop updates the year count and plays a chime. The first year also triggers narration
 * and a single sticker save. Separate effects speak one-off cues: an intro at start, a fast-time
 * cue the first time speed passes 4, and a spin-marker cue after 12 seconds.
 */
package com.example.sophiaquest.space.ui.lessons

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Slider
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.space.audio.ScriptKey
import com.example.sophiaquest.space.lessons.RevolutionTracker
import com.example.sophiaquest.space.physics.Scenarios
import com.example.sophiaquest.space.ui.components.SpaceBackground
import com.example.sophiaquest.theme.EarthBlue
import com.example.sophiaquest.theme.EarthLand
import com.example.sophiaquest.theme.MarsRed
import com.example.sophiaquest.theme.MercuryTan
import com.example.sophiaquest.theme.SpaceSurface
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.theme.SunCore
import com.example.sophiaquest.theme.SunGlow
import com.example.sophiaquest.theme.VenusCream
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Orbits lesson: the Sun family (see [Scenarios]) with a **magic clock** slider
 * to speed time up or slow it down. Each full loop of Earth around the Sun plays
 * a chime and counts as one year.
 */
@Composable
fun OrbitsScreen(
    onBack: () -> Unit,
    narrator: Narrator,
    settings: SophiaQuestRepository,
    modifier: Modifier = Modifier,
) {
    // These are remembered so that recomposition does not restart the simulation or reset the year
    // count.
    val scenario = remember { Scenarios.sunFamily() }
    val sim = remember { scenario.createSim() }
    val yearTracker = remember { RevolutionTracker() }

    // This counter has no meaning as a number; it exists only so that reading it in the Canvas
    // ties drawing to every frame.
    val frameTick = remember { mutableLongStateOf(0L) }
    val speed = remember { mutableFloatStateOf(1f) }     // magic clock 0.25×–8×
    // This angle is in radians and keeps growing without wrapping, which is harmless because it is
    // only passed to cos and sin.
    val earthSpin = remember { mutableFloatStateOf(0f) }  // marker rotation (visual)
    val years = remember { mutableIntStateOf(0) }
    var spinNarrated by remember { mutableStateOf(false) }
    var fastNarrated by remember { mutableStateOf(false) }
    // This flag keeps the sticker save to at most one launch while this screen stays in
    // composition.
    var stickerGiven by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    LaunchedEffect(Unit) { narrator.speak(ScriptKey.ORBITS_INTRO) }

    // Physics + years loop; speed multiplies how much cosmic time passes per frame.
    LaunchedEffect(Unit) {
        // A value of zero marks that no frame has been seen yet, so the first callback only
        // records a timestamp and takes no step.
        var last = 0L
        while (true) {
            withFrameNanos { now ->
                if (last != 0L) {
                    // This converts nanoseconds to seconds and caps the result, so a stalled 200
                    // ms frame advances the simulation as if only 50 ms had passed; a normal 16.7
                    // ms frame gives about 0.0167.
                    val realDt = ((now - last) / 1_000_000_000.0).coerceAtMost(0.05)
                    // The cosmic step is timeScale × realDt × speed; at speed 8 with a 0.0167 s
                    // frame, that is about 0.133 × timeScale.
                    sim.advance(scenario.timeScale * realDt * speed.floatValue)
                    // The spin rate is capped at speed 3: at speed 1 the marker turns 4 rad/s, and
                    // at speed 3 through 8 it turns 12 rad/s.
                    earthSpin.floatValue += (speed.floatValue.coerceAtMost(3f) * realDt * 4.0).toFloat()

                    val earth = scenario.watched()
                    val sun = scenario.attractor()
                    // The tracker receives Earth's position relative to the Sun and returns true
                    // on a frame where it counts a new revolution; its running total is then
                    // copied into the displayed state.
                    if (yearTracker.update(earth.x - sun.x, earth.y - sun.y)) {
                        years.intValue = yearTracker.revolutions
                        SoundSynth.playChime()
                        // This check is true only on the first completed revolution, so the
                        // year-done line is spoken once.
                        if (years.intValue == 1) {
                            narrator.speak(ScriptKey.ORBITS_YEAR_DONE)
                            if (!stickerGiven) {
                                stickerGiven = true
                                // The save runs in the remembered scope, so the frame callback
                                // does not wait for it.
                                scope.launch { settings.addSpaceSticker("year_watched") }
                            }
                        }
                    }
                }
                // The timestamp is stored on every frame, including the first, so the next frame
                // measures a real interval.
                last = now
                frameTick.longValue++
            }
        }
    }

    // One-shot narration cues.
    LaunchedEffect(speed.floatValue) {
        // This effect restarts on every slider change, and the flag keeps the cue to the first
        // time speed exceeds 4.
        if (speed.floatValue > 4f && !fastNarrated) {
            fastNarrated = true
            narrator.speak(ScriptKey.ORBITS_FAST, Narrator.Priority.ENQUEUE)
        }
    }
    LaunchedEffect(Unit) {
        // After 12 seconds of watching, point out the gold marker on Earth.
        delay(12_000)
        // Nothing else sets this flag, so the cue plays once, 12 seconds after the screen enters
        // composition.
        if (!spinNarrated) {
            spinNarrated = true
            narrator.speak(ScriptKey.ORBITS_SPIN_MARKER, Narrator.Priority.ENQUEUE)
        }
    }

    // The starfield is drawn first so that the controls and the Canvas layer on top of it.
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        SpaceBackground(Modifier.fillMaxSize(), starCount = 70)

        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button plays a pop sound before calling onBack.
                Box(
                    modifier = Modifier.size(48.dp).background(SpaceSurface, CircleShape)
                        .clickable { SoundSynth.playPop(); onBack() },
                    contentAlignment = Alignment.Center,
                ) { Text("⬅️", fontSize = 20.sp) }

                Text(
                    "🎂 Years: ${years.intValue}",
                    modifier = Modifier.background(SpaceSurface.copy(alpha = 0.8f), RoundedCornerShape(20.dp))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = StarGold, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold,
                )
            }

            // The weight gives the Canvas all the height left between the top row and the slider.
            Canvas(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Reading the tick makes the canvas redraw every frame.
                @Suppress("UNUSED_VARIABLE") val t = frameTick.longValue
                // This gives pixels per world unit from the shorter side; for example, an 800 px
                // height with a viewSpan of 4 gives 200 px per unit.
                val scale = (min(size.width, size.height) / scenario.viewSpan).toFloat()
                val cx = size.width / 2f
                val cy = size.height / 2f
                // This puts the world origin at the centre and flips y, so positive world y is
                // drawn upward.
                fun toScreen(wx: Double, wy: Double) =
                    Offset((cx + scale * wx).toFloat(), (cy - scale * wy).toFloat())

                // Faint orbit rings.
                for (a in listOf(0.39, 0.72, 1.00, 1.52)) {
                    // These rings use fixed world radii at the same scale as the bodies, and they
                    // are drawn whatever the bodies' actual distances are.
                    drawCircle(StarGold.copy(alpha = 0.10f), radius = (scale * a).toFloat(),
                        center = Offset(cx, cy), style = Stroke(width = 2f))
                }

                for (b in scenario.bodies) {
                    val c = toScreen(b.x, b.y)
                    // drawRadius is treated as dp, converted to pixels and reduced to 80%, so a
                    // body's size on screen does not depend on the zoom scale.
                    val luminousRadius = with(density) { b.drawRadius.dp.toPx() } * 0.8f
                    // A body whose id is not listed here is not drawn.
                    when (b.id) {
                        "sun" -> {
                            drawCircle(Brush.radialGradient(listOf(SunCore, SunGlow), c, luminousRadius),
                                luminousRadius, c)
                        }
                        "mars" -> drawCircle(MarsRed, luminousRadius, c)
                        "earth" -> {
                            drawCircle(EarthBlue, luminousRadius, c)
                            // The land patch is 30% of Earth's radius, offset up and to the left
                            // of centre.
                            drawCircle(EarthLand, luminousRadius * 0.3f, c + Offset(-luminousRadius * 0.3f, -luminousRadius * 0.2f))
                            // Rotating gold marker showing Earth's spin.
                            val mx = c.x + cos(earthSpin.floatValue.toDouble()).toFloat() * luminousRadius * 0.78f
                            val my = c.y + sin(earthSpin.floatValue.toDouble()).toFloat() * luminousRadius * 0.78f
                            drawCircle(StarGold, luminousRadius * 0.18f, Offset(mx, my))
                        }
                        "venus" -> drawCircle(VenusCream, luminousRadius, c)
                        "mercury" -> drawCircle(MercuryTan, luminousRadius, c)
                    }
                }
            }

            // Magic clock slider.
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp),
            ) {
                Text("🕰️ Magic clock — slide to speed up time!", color = StarGold,
                    style = MaterialTheme.typography.titleMedium)
                // The slider's range bounds every value of speed used by the physics loop and the
                // fast-time cue.
                Slider(
                    value = speed.floatValue,
                    onValueChange = { speed.floatValue = it },
                    valueRange = 0.25f..8f,
                )
            }
        }
    }
}
