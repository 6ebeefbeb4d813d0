/*
 * Draws a Canvas of white stars whose opacity pulses over time. Star positions, sizes, phases and
 * speeds are made once from a fixed seed, and a frame-loop effect advances a shared time state
 * that the draw pass reads to set each star's alpha.
 */
package com.example.sophiaquest.space.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.sin
import kotlin.random.Random

// Shared parametric store so each star twinkles independently
private class TwinkleStar(
    val fx: Float, val fy: Float, val size: Float, val phase: Float, val speed: Float
)

@Composable
fun SpaceBackground(
    modifier: Modifier = Modifier,
    starCount: Int = 90
) {
    val stars = remember {
        // Seed 42 yields the same star layout every time.
        val rng = Random(42)
        List(starCount) {
            // fx and fy are fractions of the canvas, radius spans 1.2 to 3.4, phase reaches about
            // 2π, and speed runs from 0.4 to 1.3.
            TwinkleStar(
                fx    = rng.nextFloat(),
                fy    = rng.nextFloat(),
                size  = 1.2f + rng.nextFloat() * 2.2f,
                phase = rng.nextFloat() * 6.2832f,
                speed = 0.4f + rng.nextFloat() * 0.9f
            )
        }
    }

    // Drive twinkling via time.
    // Throttled to at most ~20 updates per second.
    val time = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        val startTime = System.nanoTime()
        var lastUpdateMs = 0L
        while (true) {
            withFrameNanos { frameTimeNs ->
                val currentMs = (frameTimeNs - startTime) / 1_000_000L
                // Only update if 50ms have passed since the last update (throttle to ~20FPS)
                if (currentMs - lastUpdateMs >= 50) {
                    // The Canvas reads this state, so each write triggers a redraw, and the 50 ms
                    // gate holds redraws near 20 per second.
                    time.floatValue = currentMs / 1000f
                    lastUpdateMs = currentMs
                }
            }
        }
    }

    Canvas(modifier = modifier) {
        stars.forEach { star ->
            val alpha = 0.25f + 0.55f * (0.5f + 0.5f * sin(time.floatValue * star.speed + star.phase))
            drawCircle(
                color  = Color.White.copy(alpha = alpha),
                radius = star.size,
                center = Offset(size.width * star.fx, size.height * star.fy)
            )
        }
    }
}
