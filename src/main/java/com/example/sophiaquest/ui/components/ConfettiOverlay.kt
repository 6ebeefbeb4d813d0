package com.example.sophiaquest.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import kotlin.random.Random

/**
 * The number of particles in a full burst.
 */
private const val BURST = 60
private const val GRAVITY = 1.2f // screen heights per second²
private val CONFETTI_COLORS = listOf(
    Color(0xFFFFD700), Color(0xFFE91E63), Color(0xFF42A5F5), Color(0xFF66BB6A), Color(0xFFAB47BC), Color(0xFFFF7043),
)

/**
 * A burst of confetti falling from the top each time [trigger] changes (not when first shown).
 * Calm mode halves the burst. It draws over its area and takes no touches.
 */
@Composable
fun ConfettiOverlay(trigger: Any?, calmMode: Boolean = false, modifier: Modifier = Modifier) {
    // Positions are fractions of the overlay's width and height, so a burst needs no size.
    val particles = remember { mutableListOf<ConfettiParticle>() }
    // The value seen on first composition. A burst fires only when trigger differs from it, so
    // returning to that value gives no burst.
    val firstTrigger = remember { trigger }
    var frame by remember { mutableLongStateOf(0L) }

    // A new trigger cancels the running loop. Particles already falling stay in the list, and the
    // new loop moves them along with the new ones.
    LaunchedEffect(trigger) {
        if (trigger == firstTrigger) return@LaunchedEffect
        // Integer division, as the Nook's particles do: calm mode gives half.
        repeat(if (calmMode) BURST / 2 else BURST) {
            // Each particle starts up to 5% of the height above the top, drifts sideways by up to
            // ±0.2 widths per second, and falls at up to 0.3 heights per second.
            particles += ConfettiParticle(
                x = Random.nextFloat(), y = -0.05f * Random.nextFloat(),
                vx = Random.nextFloat() * 0.4f - 0.2f, vy = Random.nextFloat() * 0.3f,
                rotation = Random.nextFloat() * 360f, vr = Random.nextFloat() * 360f - 180f,
                color = CONFETTI_COLORS.random(), size = 6f + Random.nextFloat() * 8f,
                shapeType = Random.nextInt(2),
            )
        }
        // The first step's dt is measured from this frame, so particles do not jump on the first
        // step.
        var last = withFrameNanos { it }
        while (particles.isNotEmpty()) {
            val now = withFrameNanos { it }
            // At 60 fps, dt ≈ 0.0167 s. Alpha drops by dt/3 each step, so a particle fades out
            // over 3 s.
            val dt = (now - last) / 1e9f
            last = now
            particles.forEach {
                it.vy += GRAVITY * dt
                it.x += it.vx * dt
                it.y += it.vy * dt
                it.rotation += it.vr * dt
                it.alpha = (it.alpha - dt / 3f).coerceAtLeast(0f)
            }
            // The loop ends once every particle is below 1.1 heights or fully faded.
            particles.removeAll { it.y > 1.1f || it.alpha == 0f }
            frame = now
        }
        // Setting the frame to 0 stops the Canvas drawing until the next burst.
        frame = 0L
    }

    Canvas(modifier.fillMaxSize()) {
        // Reading the frame redraws the particles, which change in place, on every step.
        if (frame == 0L) return@Canvas
        particles.forEach {
            val at = Offset(it.x * size.width, it.y * size.height)
            val color = it.color.copy(alpha = it.alpha)
            val s = it.size.dp.toPx()
            rotate(it.rotation, at) {
                if (it.shapeType == 0) {
                    drawRect(color, at - Offset(s / 2, s / 4), Size(s, s / 2))
                } else {
                    drawCircle(color, s / 2, at)
                }
            }
        }
    }
}
