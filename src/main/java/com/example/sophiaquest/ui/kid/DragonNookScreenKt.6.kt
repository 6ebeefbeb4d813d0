package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.sin
import kotlin.ranges.coerceIn

private fun DrawScope.drawNookScene(
    flyByX: Animatable<Float, AnimationVector1D>,
    activeBubbles: List<Bubble>,
    particles: SnapshotStateList<Particle>,
    frameTick: Int,
    isFlyByActive: Boolean,
    flyByY: Float,
    calmMode: Boolean,
    isFoodFlying: Boolean,
    foodType: String,
    foodX: Float,
    density: Density,
    foodY: Float,
    activeToy: String,
    ballScaleX: Float,
    ballScaleY: Float,
    ballX: Float,
    ballY: Float,
    ballPrimaryColor: Color,
    ballSecondaryColor: Color,
    isButterflyActive: Boolean,
    butterflyX: Float,
    butterflyY: Float
) {
    @Suppress("UNUSED_EXPRESSION") frameTick // read so the canvas redraws every frame
    val cW = size.width

    // === FLY-BY ===
    if (isFlyByActive) {
        val curX = flyByX.value
        // Sparkles are emitted only while the fly-by x lies strictly inside the canvas width, so
        // off-screen positions emit nothing.
        if (curX > 0f && curX < cW)
            // One sparkle is added per draw pass, so the trail density follows the redraw rate
            // driven by frameTick.
            emitParticles(calmMode, particles, ParticleType.SPARKLE, curX, flyByY, 1)
    }

    // === FOOD ===
    if (isFoodFlying) {
        // Any other foodType, including an empty one, draws the round red food.
        if (foodType == "BANANA") {
            val p = Path(); val bw = 12.dp.toPx(density); val bh = 14.dp.toPx(density)
            p.moveTo(foodX - bw, foodY); p.quadraticTo(foodX, foodY - bh, foodX + bw, foodY)
            p.quadraticTo(foodX, foodY - 4.dp.toPx(density), foodX - bw, foodY)
            drawPath(p, Color(0xFFFFEE58)); drawPath(p, Color(0xFFFBC02D), style = Stroke(2f))
        } else {
            val ax = foodX; val ay = foodY
            drawCircle(Color(0xFFE53935), 10.dp.toPx(density), Offset(ax, ay))
            drawLine(Color(0xFF795548), Offset(ax, ay - 10.dp.toPx(density)), Offset(ax + 3.dp.toPx(density), ay - 15.dp.toPx(density)), 3f)
            drawCircle(Color(0xFF81C784), 3.dp.toPx(density), Offset(ax + 3.dp.toPx(density), ay - 15.dp.toPx(density)))
        }
    }

    // === TOYS ===
    if (activeToy == "BALL") {
        val bt = 16.dp.toPx(density)
        val sX = ballScaleX; val sY = ballScaleY
        val pivot = Offset(ballX, ballY + bt) // bottom center for squash anchor
        // Scaling about the bottom point keeps the ball's base fixed. For example, with sY = 0.5
        // the top edge moves from ballY - bt down to ballY, while the base stays at ballY + bt.
        withTransform({
            scale(sX, sY, pivot)
        }) {
            drawCircle(ballPrimaryColor, bt, Offset(ballX, ballY))
            drawCircle(ballSecondaryColor, bt * 0.4f, Offset(ballX, ballY))
            // The outline is drawn after the fill so it sits on top, and its 3px width is scaled
            // along with the ball.
            drawCircle(ballPrimaryColor, bt, Offset(ballX, ballY), style = Stroke(3f))
        }
    }
    if (activeToy == "BUBBLES") {
        activeBubbles.forEach { b ->
            drawCircle(Color(0xFF4FC3F7).copy(alpha = 0.45f), b.radius, Offset(b.x, b.y))
            drawCircle(Color.White, b.radius, Offset(b.x, b.y), style = Stroke(2f))
            drawCircle(Color.White.copy(alpha = 0.7f), b.radius * 0.25f, Offset(b.x - b.radius * 0.35f, b.y - b.radius * 0.35f))
        }
    }

    // === BUTTERFLY ===
    if (isButterflyActive) {
        // Each flap cycle lasts about 126 ms (2π / 0.05) and swings the wings ±45 degrees.
        val flap = sin(System.currentTimeMillis() * 0.05f) * 45f
        val anchor = Offset(butterflyX, butterflyY)
        // Both wings rotate about the body centre, so they tilt together.
        withTransform({
            rotate(flap, anchor)
        }) {
            val wingP1 = Path().apply { moveTo(butterflyX, butterflyY); lineTo(butterflyX - 10.dp.toPx(density), butterflyY - 8.dp.toPx(density)); lineTo(butterflyX - 8.dp.toPx(density), butterflyY + 6.dp.toPx(density)); close() }
            val wingP2 = Path().apply { moveTo(butterflyX, butterflyY); lineTo(butterflyX + 10.dp.toPx(density), butterflyY - 8.dp.toPx(density)); lineTo(butterflyX + 8.dp.toPx(density), butterflyY + 6.dp.toPx(density)); close() }
            drawPath(wingP1, Color(0xFFFFEB3B)); drawPath(wingP2, Color(0xFFFFEB3B))
            drawCircle(Color.Black, 2.dp.toPx(density), Offset(butterflyX, butterflyY))
        }
    }

    // === PARTICLES ===
    particles.forEach { p ->
        val c = p.color.copy(alpha = p.alpha.coerceIn(0f, 1f))
        when (p.type) {
            ParticleType.SPARKLE -> {
                // The gradient radius matches the circle radius, so the glow fades to transparent
                // exactly at its edge.
                val g = Brush.radialGradient(listOf(c, Color.Transparent), Offset(p.x, p.y), p.size * 2f)
                drawCircle(g, p.size * 2f, Offset(p.x, p.y))
                drawCircle(Color.White.copy(alpha = p.alpha.coerceIn(0f, 1f)), p.size * 0.4f, Offset(p.x, p.y))
            }
            ParticleType.HEART -> { val s = p.size; drawPath(Path().apply { moveTo(p.x, p.y + s/4); GHeartTo(this, p.x, p.y, s, s) }, c) }
            ParticleType.CRUMB -> drawCircle(c, p.size / 2, Offset(p.x, p.y))
            ParticleType.Z -> drawPath(Path().apply { val s = p.size; moveTo(p.x - s/2, p.y - s/2); lineTo(p.x + s/2, p.y - s/2); lineTo(p.x - s/2, p.y + s/2); lineTo(p.x + s/2, p.y + s/2) }, c, style = Stroke(p.size * 0.25f, cap = StrokeCap.Round))
        }
    }
}
