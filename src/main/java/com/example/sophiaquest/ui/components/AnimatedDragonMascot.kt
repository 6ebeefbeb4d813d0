package com.example.sophiaquest.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

// Paints the mascot: the unhatched egg with its spots and cracks, or the hatched dragon
// with tail, wings, back spikes, body, head, face, mood marks and cosmetic.
private fun DrawScope.drawMascot(
    dragonType: String, hatched: Boolean, stage: String,
    breathScale: Float, progress: Float, tailWag: Float, wingAngle: Float,
    mood: String, blink: Animatable<Float, AnimationVector1D>, cosmetic: String,
) {
    val cx = size.width / 2f
    val cy = size.height / 2f
    // Local `size` shadows DrawScope.size, so from here on `size` is this base length and the
    // canvas size is read as `this.size`. 0.28 of the shorter side; e.g. a 400x300 canvas gives
    // 84.
    val size = this.size.minDimension * 0.28f
    val pal = dragonPalette(dragonType)

    // --- THE EGG PHASE ---
    if (!hatched && stage == "EGG") {
        val eggBrush = Brush.linearGradient(listOf(pal.eggLight, pal.eggMid, pal.eggDark))
        val eggPath = Path().apply {
            moveTo(cx, cy - size * 1.2f)
            // The extra 10px widens the lower half of the egg by a fixed amount that does not
            // scale with size, so the bulge is relatively larger on small canvases.
            cubicTo(cx + size * 0.95f, cy - size * 1.2f, cx + size * 0.95f + 10f, cy + size * 1.1f, cx, cy + size * 1.1f)
            cubicTo(cx - size * 0.95f - 10f, cy + size * 1.1f, cx - size * 0.95f, cy - size * 1.2f, cx, cy - size * 1.2f)
            close()
        }
        drawPath(eggPath, eggBrush)
        drawPath(eggPath, Color(0xFFFF8F00), style = Stroke(width = 4f))

        val spotColors = pal.spots
        // Spot offsets and radii are fixed pixels, not scaled by size, so they stay the same while
        // the egg grows or shrinks.
        val randomSpots = listOf(
            Offset(-20f, -30f) to 12f, Offset(15f, -15f) to 16f, Offset(-30f, 15f) to 10f,
            Offset(5f, 30f) to 18f, Offset(25f, 10f) to 8f, Offset(-10f, 0f) to 14f
        )
        randomSpots.forEachIndexed { index, (offset, radius) ->
            val color = spotColors[index % spotColors.size]
            drawCircle(color.copy(alpha = 0.6f), radius, Offset(cx + offset.x, cy + offset.y))
        }

        // Cracks appear in three steps: any progress above 0 draws the main crack, 0.4 adds two
        // branches, 0.8 adds a top crack. Zero or negative progress leaves the egg whole.
        if (progress > 0f) {
            val cracksPath = Path().apply {
                // Crack coordinates are fixed pixel offsets from the centre, unlike the egg
                // outline, which scales with size.
                moveTo(cx - 10f, cy - 30f); lineTo(cx + 15f, cy - 10f); lineTo(cx - 8f, cy + 10f); lineTo(cx + 20f, cy + 30f)
                if (progress >= 0.4f) {
                    moveTo(cx + 15f, cy - 10f); lineTo(cx + 40f, cy - 18f); lineTo(cx + 50f, cy + 2f)
                    moveTo(cx - 8f, cy + 10f); lineTo(cx - 35f, cy + 5f); lineTo(cx - 42f, cy + 25f)
                }
                if (progress >= 0.8f) {
                    moveTo(cx, cy - 50f); lineTo(cx - 25f, cy - 70f)
                }
            }
            drawPath(cracksPath, Color(0xFF4E342E), style = Stroke(width = 4f))
        }
        // The egg branch returns early, so no dragon parts are drawn while unhatched in the EGG
        // stage. A hatched flag with stage "EGG", or an unhatched one with another stage, falls
        // through to the dragon.
        return
    }

    // --- DYNAMIC TRANSFORMATION LOGIC BY STAGE ---
    val stageMult = if (stage == "BIG_KID") 1.3f else 1.0f
    // Head and body ratios per stage: a hatchling is head-heavy (0.95 head vs 0.80 body), a big
    // kid the reverse (0.70 vs 1.05). Any other stage name gets 0.75 and 1.00.
    val headRatio = when (stage) { "HATCHLING" -> 0.95f; "BIG_KID" -> 0.70f; else -> 0.75f }
    val bodyRatio = when (stage) { "HATCHLING" -> 0.80f; "BIG_KID" -> 1.05f; else -> 1.00f }

    // With base 84, BIG_KID gives actualSize 109.2, so its body radius is about 114.7 against 67.2
    // for a hatchling.
    val actualSize = size * stageMult
    val bodyCenter = Offset(cx, cy + 0.24f * actualSize)
    val headCenter = Offset(cx, cy - 0.80f * actualSize)
    val headRadius = actualSize * headRatio
    val bodyRadius = actualSize * bodyRatio

    // Everything below breathes together, scaled about the body centre so the body stays in place
    // while the head and wings move in and out.
    withTransform({
        scale(breathScale, breathScale, bodyCenter)
    }) {
        // --- Tail ---
        val tBase = Offset(cx - actualSize * 0.44f, bodyCenter.y + actualSize * 0.12f)
        val tEnd = Offset(cx - actualSize * 0.95f, bodyCenter.y - actualSize * 0.12f)
        val tBend = Offset(cx - actualSize * 0.77f, bodyCenter.y - actualSize * 0.24f)
        val tTip = Offset(cx - actualSize * 0.24f, bodyCenter.y - actualSize * 0.18f)
        // Only the tail path and its spikes swing with tailWag (degrees, about the tail base); the
        // wings and body are outside this transform.
        withTransform({
            rotate(tailWag, tBase)
        }) {
            val tailPath = Path().apply {
                moveTo(cx - actualSize * 0.12f, bodyCenter.y)
                quadraticTo(cx - actualSize * 0.88f, bodyCenter.y + actualSize * 0.25f, tEnd.x, tEnd.y)
                quadraticTo(tBend.x, tBend.y, tTip.x, tTip.y)
                close()
            }
            drawPath(tailPath, Brush.linearGradient(listOf(pal.bodyLight, pal.bodyDark)))
            // The accent ball is drawn at tEnd, where the tail curve reaches its far point.
            drawCircle(pal.accent, actualSize * 0.1f, tEnd)
            listOf(0.30f, 0.55f, 0.80f).forEach { t ->
                val sp = quadPoint(tEnd, tBend, tTip, t)
                // Spike size multiplies the tangent directly, so the triangle dimensions only
                // match halfBase and 0.1*actualSize if quadTangent returns a unit vector.
                val st = quadTangent(tEnd, tBend, tTip, t)
                // Perpendicular to the tail curve; the spike tip points along it
                val normal = Offset(st.y, -st.x)
                val halfBase = actualSize * 0.05f
                val spikePath = Path().apply {
                    moveTo(sp.x - st.x * halfBase, sp.y - st.y * halfBase)
                    lineTo(sp.x + normal.x * 0.1f * actualSize, sp.y + normal.y * 0.1f * actualSize)
                    lineTo(sp.x + st.x * halfBase, sp.y + st.y * halfBase)
                    close()
                }
                drawPath(spikePath, pal.spike)
            }
        }

        // --- Wings ---
        val leftShoulder = Offset(cx - actualSize * 0.36f, bodyCenter.y - actualSize * 0.12f)
        val rightShoulder = Offset(cx + actualSize * 0.36f, bodyCenter.y - actualSize * 0.12f)
        // The wings rotate in opposite directions about their shoulders, so one positive wingAngle
        // flaps them symmetrically. The extra 10 degrees keeps them spread even at angle 0.
        withTransform({
            rotate(-wingAngle - 10f, pivot = leftShoulder)
        }) {
            val tip = Offset(cx - actualSize * 1.15f, bodyCenter.y - actualSize * 0.95f)
            val point1 = Offset(cx - actualSize * 0.95f, bodyCenter.y - actualSize * 0.45f)
            val point2 = Offset(cx - actualSize * 0.70f, bodyCenter.y - actualSize * 0.15f)
            val point3 = Offset(cx - actualSize * 0.40f, bodyCenter.y + actualSize * 0.10f)
            val wingPath = Path().apply {
                moveTo(leftShoulder.x, leftShoulder.y)
                cubicTo(
                    cx - actualSize * 0.70f, bodyCenter.y - actualSize * 0.90f,
                    cx - actualSize * 1.05f, bodyCenter.y - actualSize * 1.05f,
                    tip.x, tip.y
                )
                // Membrane edges sag towards the shoulder between the finger points
                val sag1 = sagCtrl(tip, point1, leftShoulder, 0.35f)
                quadraticTo(sag1.x, sag1.y, point1.x, point1.y)
                val sag2 = sagCtrl(point1, point2, leftShoulder, 0.35f)
                quadraticTo(sag2.x, sag2.y, point2.x, point2.y)
                val sag3 = sagCtrl(point2, point3, leftShoulder, 0.3f)
                quadraticTo(sag3.x, sag3.y, point3.x, point3.y)
                close()
            }
            drawPath(wingPath, pal.wing)
            drawPath(wingPath, pal.wingEdge, style = Stroke(width = actualSize * 0.035f))
            // point3 gets no finger bone. It is the lower end of the membrane, which is closed
            // back to the shoulder.
            listOf(tip, point1, point2).forEach { end ->
                drawLine(pal.wingEdge, leftShoulder, end, strokeWidth = actualSize * 0.028f, cap = StrokeCap.Round)
            }
        }
        // This mirrors the left wing with x offsets negated; a shape change has to be made on both
        // sides.
        withTransform({
            rotate(wingAngle + 10f, pivot = rightShoulder)
        }) {
            val tip = Offset(cx + actualSize * 1.15f, bodyCenter.y - actualSize * 0.95f)
            val point1 = Offset(cx + actualSize * 0.95f, bodyCenter.y - actualSize * 0.45f)
            val point2 = Offset(cx + actualSize * 0.70f, bodyCenter.y - actualSize * 0.15f)
            val point3 = Offset(cx + actualSize * 0.40f, bodyCenter.y + actualSize * 0.10f)
            val wingPath = Path().apply {
                moveTo(rightShoulder.x, rightShoulder.y)
                cubicTo(
                    cx + actualSize * 0.70f, bodyCenter.y - actualSize * 0.90f,
                    cx + actualSize * 1.05f, bodyCenter.y - actualSize * 1.05f,
                    tip.x, tip.y
                )
                val sag1 = sagCtrl(tip, point1, rightShoulder, 0.35f)
                quadraticTo(sag1.x, sag1.y, point1.x, point1.y)
                val sag2 = sagCtrl(point1, point2, rightShoulder, 0.35f)
                quadraticTo(sag2.x, sag2.y, point2.x, point2.y)
                val sag3 = sagCtrl(point2, point3, rightShoulder, 0.3f)
                quadraticTo(sag3.x, sag3.y, point3.x, point3.y)
                close()
            }
            drawPath(wingPath, pal.wing)
            drawPath(wingPath, pal.wingEdge, style = Stroke(width = actualSize * 0.035f))
            listOf(tip, point1, point2).forEach { end ->
                drawLine(pal.wingEdge, rightShoulder, end, strokeWidth = actualSize * 0.028f, cap = StrokeCap.Round)
            }
        }

        // --- Back spikes ---
        val spikeColor = pal.spike
        // Angles are in degrees on pointOnCircle's convention. Each spike has a 16-degree base on
        // the body rim and its peak at 1.25x the radius.
        listOf(195f, 220f, 245f).forEach { angle ->
            val left = pointOnCircle(bodyCenter, bodyRadius, angle - 8f)
            val right = pointOnCircle(bodyCenter, bodyRadius, angle + 8f)
            val peak = pointOnCircle(bodyCenter, bodyRadius * 1.25f, angle)
            val spikePath = Path().apply {
                moveTo(left.x, left.y)
                lineTo(peak.x, peak.y)
                lineTo(right.x, right.y)
                close()
            }
            drawPath(spikePath, spikeColor)
            drawPath(spikePath, pal.spikeEdge, style = Stroke(width = actualSize * 0.025f))
        }

        // --- Body & Torso ---
        drawCircle(
            brush = Brush.radialGradient(listOf(pal.bodyLight, pal.bodyDark), center = bodyCenter, radius = bodyRadius),
            radius = bodyRadius, center = bodyCenter
        )
        // The belly sits 0.1*actualSize below centre, so its lower edge lies near the body rim.
        drawCircle(pal.belly, bodyRadius * 0.6f, Offset(bodyCenter.x, bodyCenter.y + actualSize * 0.1f))

        // --- Head ---
        drawCircle(
            brush = Brush.radialGradient(listOf(pal.bodyLight, pal.headDark), center = headCenter, radius = headRadius),
            radius = headRadius, center = headCenter
        )
        // The snout, mouth, nostrils and fangs are placed from headRadius, so they follow the
        // per-stage head ratio. Horns use actualSize and cy instead.
        val snoutCenter = Offset(cx, headCenter.y + headRadius * 0.35f)
        val snoutWidth = headRadius * 0.9f
        val snoutHeight = 0.6f * headRadius
        val snoutTopLeft = Offset(snoutCenter.x - snoutWidth / 2, snoutCenter.y - snoutHeight / 2)
        drawOval(pal.belly, snoutTopLeft, Size(snoutWidth, snoutHeight))
        // The arc is swept from 20 to 160 degrees; with y pointing down this traces the lower rim
        // of the snout oval.
        drawArc(
            color = pal.snoutArc,
            startAngle = 20f, sweepAngle = 140f, useCenter = false,
            topLeft = snoutTopLeft,
            size = Size(snoutWidth, snoutHeight),
            style = Stroke(width = actualSize * 0.04f, cap = StrokeCap.Round)
        )

        // Nostrils
        val nostrilSpread = 0.18f * headRadius
        val nostrilY = snoutCenter.y - headRadius * 0.1f
        listOf(-1f, 1f).forEach { side ->
            drawOval(
                pal.nostril,
                Offset(snoutCenter.x + side * nostrilSpread - 0.045f * headRadius, nostrilY - 0.03f * headRadius),
                Size(0.09f * headRadius, 0.06f * headRadius)
            )
        }

        // Mouth Styles
        if (mood == "OPEN_MOUTH") {
            val mouthWidth = 0.26f * headRadius
            val mouthHeight = 0.26f * headRadius
            drawOval(
                pal.mouth,
                Offset(snoutCenter.x - mouthWidth / 2, snoutCenter.y + headRadius * 0.05f),
                Size(mouthWidth, mouthHeight)
            )
        } else if (mood == "BLEH") {
            drawLine(
                pal.mouth,
                Offset(snoutCenter.x - headRadius * 0.15f, snoutCenter.y + headRadius * 0.15f),
                Offset(snoutCenter.x + headRadius * 0.15f, snoutCenter.y + headRadius * 0.15f),
                strokeWidth = actualSize * 0.05f, cap = StrokeCap.Round
            )
        } else {
            val mouthPath = Path().apply {
                moveTo(snoutCenter.x - 0.28f * headRadius, snoutCenter.y + headRadius * 0.12f)
                quadraticTo(snoutCenter.x, snoutCenter.y + headRadius * 0.3f, snoutCenter.x + 0.28f * headRadius, snoutCenter.y + headRadius * 0.12f)
            }
            drawPath(mouthPath, pal.mouth, style = Stroke(width = actualSize * 0.05f, cap = StrokeCap.Round))
        }

        // Fangs
        if (mood != "SLEEPING" && mood != "BLEH") {
            val fangY = snoutCenter.y + 0.02f * headRadius
            listOf(-1f, 1f).forEach { side ->
                val fangX = snoutCenter.x + 0.13f * side * headRadius
                val fangPath = Path().apply {
                    moveTo(fangX - headRadius * 0.05f, fangY)
                    lineTo(headRadius * 0.05f + fangX, fangY)
                    lineTo(fangX, headRadius * 0.12f + fangY)
                    close()
                }
                drawPath(fangPath, Color.White)
                drawPath(fangPath, pal.mouth.copy(alpha = 0.5f), style = Stroke(width = actualSize * 0.012f))
            }
        }

        // Horns
        val leftHorn = Path().apply {
            moveTo(cx - actualSize * 0.25f, cy - actualSize * 1.5f)
            lineTo(cx - actualSize * 0.44f, cy - actualSize * 2.0f)
            lineTo(cx - actualSize * 0.06f, cy - actualSize * 1.4f)
            close()
        }
        drawPath(leftHorn, pal.horn)
        val rightHorn = Path().apply {
            moveTo(cx + actualSize * 0.25f, cy - actualSize * 1.5f)
            lineTo(cx + actualSize * 0.44f, cy - actualSize * 2.0f)
            lineTo(cx + actualSize * 0.06f, cy - actualSize * 1.4f)
            close()
        }
        drawPath(rightHorn, pal.horn)

        // Eyes
        val eyeY = headCenter.y - headRadius * 0.25f
        val eyeDx = headRadius * 0.38f
        val eyeRadius = actualSize * 0.15f
        val pupilRadius = actualSize * 0.0875f
        val glintRadius = actualSize * 0.04f
        listOf(-1f, 1f).forEach { side ->
            val ex = cx + side * eyeDx
            // Only the open-eye branch uses blink. SLEEPING and BLEH draw fixed strokes that
            // ignore it.
            when (mood) {
                "SLEEPING" -> {
                    val lidPath = Path().apply {
                        moveTo(ex - actualSize * 0.12f, eyeY)
                        quadraticTo(ex, eyeY + 0.08f * actualSize, ex + actualSize * 0.12f, eyeY)
                    }
                    drawPath(lidPath, pal.mouth, style = Stroke(width = actualSize * 0.04f, cap = StrokeCap.Round))
                }
                "BLEH" -> {
                    // Squeezed eyes: two strokes meeting at the inner corner
                    val outerX = ex + side * actualSize * 0.1f
                    val innerX = ex - side * actualSize * 0.1f
                    drawLine(pal.mouth, Offset(outerX, eyeY - actualSize * 0.05f), Offset(innerX, eyeY), strokeWidth = actualSize * 0.04f, cap = StrokeCap.Round)
                    drawLine(pal.mouth, Offset(outerX, eyeY + actualSize * 0.05f), Offset(innerX, eyeY), strokeWidth = actualSize * 0.04f, cap = StrokeCap.Round)
                }
                else -> {
                    val eyeCenter = Offset(ex, eyeY)
                    withTransform({
                        // blink.value scales the eye vertically about its centre. At 1 the eye is
                        // fully open, at 0 it collapses to a line. The pupil and glint are
                        // squashed with it.
                        scale(1f, blink.value, eyeCenter)
                    }) {
                        drawCircle(Color.White, eyeRadius, eyeCenter)
                        // Each pupil is nudged toward the face's centre line by side * 0.0125 *
                        // actualSize.
                        val pupil = Offset(ex - side * actualSize * 0.0125f, eyeY)
                        drawCircle(Color.Black, pupilRadius, pupil)
                        drawCircle(Color.White, glintRadius, Offset(pupil.x + 0.02f * actualSize, pupil.y - 0.02f * actualSize))
                    }
                }
            }
        }

        // Cheek blush
        listOf(-1f, 1f).forEach { side ->
            drawCircle(
                pal.accent.copy(alpha = 0.45f), actualSize * 0.1f,
                Offset(cx + side * eyeDx + side * headRadius * 0.15f, eyeY + headRadius * 0.15f)
            )
        }

        // Custom Head/Body Cosmetics
        when (cosmetic) {
            "PARTY_HAT" -> {
                val hat = Path().apply {
                    moveTo(cx - headRadius * 0.30f, headCenter.y - headRadius * 0.9f)
                    lineTo(cx + headRadius * 0.30f, headCenter.y - headRadius * 0.9f)
                    lineTo(cx, headCenter.y - headRadius * 1.6f)
                    close()
                }
                drawPath(hat, Color(0xFFFF4081))
                drawCircle(Color(0xFFFFD700), headRadius * 0.12f, Offset(cx, headCenter.y - headRadius * 1.6f))
                // These stroke widths are fixed at 3px and do not scale with the dragon.
                drawLine(Color.White, Offset(cx - headRadius * 0.15f, headCenter.y - headRadius * 0.9f), Offset(cx, headCenter.y - headRadius * 1.6f), strokeWidth = 3f)
                drawLine(Color.White, Offset(cx + headRadius * 0.15f, headCenter.y - headRadius * 0.9f), Offset(cx, headCenter.y - headRadius * 1.6f), strokeWidth = 3f)
            }
            "SCARF" -> {
                val scarf = Path().apply {
                    moveTo(cx - headRadius * 0.35f, headCenter.y + headRadius * 0.75f)
                    quadraticTo(cx, headCenter.y + headRadius * 0.95f, cx + headRadius * 0.35f, headCenter.y + headRadius * 0.75f)
                    lineTo(cx + headRadius * 0.30f, headCenter.y + headRadius * 0.95f)
                    quadraticTo(cx, headCenter.y + headRadius * 1.15f, cx - headRadius * 0.30f, headCenter.y + headRadius * 0.95f)
                    close()
                }
                drawPath(scarf, Color(0xFFF44336))
                val scarfEnd = Path().apply {
                    moveTo(cx + headRadius * 0.15f, headCenter.y + headRadius * 0.95f)
                    lineTo(cx + headRadius * 0.30f, headCenter.y + headRadius * 1.30f)
                    lineTo(cx + headRadius * 0.10f, headCenter.y + headRadius * 1.35f)
                    lineTo(cx + headRadius * 0.05f, headCenter.y + headRadius * 0.98f)
                    close()
                }
                drawPath(scarfEnd, Color(0xFFD32F2F))
            }
            "BOW" -> {
                val knot = Offset(cx, headCenter.y + headRadius * 0.85f)
                val leftBow = Path().apply {
                    moveTo(knot.x, knot.y)
                    lineTo(knot.x - headRadius * 0.25f, knot.y - headRadius * 0.15f)
                    lineTo(knot.x - headRadius * 0.25f, knot.y + headRadius * 0.15f)
                    close()
                }
                val rightBow = Path().apply {
                    moveTo(knot.x, knot.y)
                    lineTo(knot.x + headRadius * 0.25f, knot.y - headRadius * 0.15f)
                    lineTo(knot.x + headRadius * 0.25f, knot.y + headRadius * 0.15f)
                    close()
                }
                drawPath(leftBow, Color(0xFFE91E63))
                drawPath(rightBow, Color(0xFFE91E63))
                drawCircle(Color(0xFFF8BBD0), headRadius * 0.08f, knot)
            }
            "CROWN" -> {
                val crown = Path().apply {
                    moveTo(cx - headRadius * 0.35f, headCenter.y - headRadius * 0.90f)
                    lineTo(cx - headRadius * 0.35f, headCenter.y - headRadius * 1.30f)
                    lineTo(cx - headRadius * 0.17f, headCenter.y - headRadius * 1.10f)
                    lineTo(cx, headCenter.y - headRadius * 1.40f)
                    lineTo(cx + headRadius * 0.17f, headCenter.y - headRadius * 1.10f)
                    lineTo(cx + headRadius * 0.35f, headCenter.y - headRadius * 1.30f)
                    lineTo(cx + headRadius * 0.35f, headCenter.y - headRadius * 0.90f)
                    close()
                }
                drawPath(crown, Color(0xFFFFD700))
                drawPath(crown, Color(0xFFDAA520), style = Stroke(width = 2f))
                drawCircle(Color(0xFFE91E63), headRadius * 0.05f, Offset(cx - headRadius * 0.35f, headCenter.y - headRadius * 1.30f))
                drawCircle(Color(0xFF2196F3), headRadius * 0.05f, Offset(cx, headCenter.y - headRadius * 1.40f))
                drawCircle(Color(0xFFE91E63), headRadius * 0.05f, Offset(cx + headRadius * 0.35f, headCenter.y - headRadius * 1.30f))
            }
        }
    }
}
