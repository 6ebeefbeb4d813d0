/*
 * Draws an animated dragon mascot on a Compose Canvas: an egg with spots and growing cracks until
 * it hatches, then a dragon sized by its stage and built from paths, circles and ovals. The
 * composable owns all animation state: three infinite transitions for breathing, wing flap and
 * tail wag, plus Animatables for blink, tap wobble and hop. It passes their current values into
 * drawMascot on each draw. drawMascot scales every shape from the canvas's shorter side and takes
 * its colours from dragonPalette, while small helpers place points on circles and Bezier curves.
 * Taps go through onDragonClick, which launches the wobble in the composable's coroutine scope
 * before calling the tap callback.
 */
package com.example.sophiaquest.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The dragon mascot of the Nook and the Sky: an egg until it hatches, then a dragon that breathes,
// flaps its wings, wags its tail and blinks (all stilled in calm mode). A tap wobbles an egg and
// calls onTap; each change of jumpTrigger makes a small hop.
@Composable
fun AnimatedDragonMascot(
    dragonName: String,
    dragonType: String,
    isHatched: Boolean,
    progressPercent: Float = 1f,
    jumpTrigger: Int,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
    calmMode: Boolean,
    mood: String,
    cosmetic: String,
    stage: String
) {
    // The scope is tied to this composable, so a wobble launched from a tap is cancelled when the
    // mascot leaves the composition.
    val scope = rememberCoroutineScope()
    // One shared infinite transition drives breathing, wing flap and tail wag. The three loops
    // have their own periods (1600, 600 and 900 ms each way), so they drift in and out of step and
    // do not look synchronised.
    val infiniteTransition = rememberInfiniteTransition(label = "mascot")
    // Reverse mode swings 1 → 1.04 → 1, so a full breath takes 3200 ms and the dragon grows by at
    // most 4%.
    val breathingScaleAnim = infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.04f,
        animationSpec = infiniteRepeatable(tween(1600, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "breathing"
    )
    // The flap angle runs 0–18° and back every 1200 ms. drawMascot adds a fixed 10° to it, so each
    // wing actually sits between 10° and 28°.
    val wingFlapAngleAnim = infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 18f,
        animationSpec = infiniteRepeatable(tween(600, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "wingFlap"
    )
    // The tail swings symmetrically from -8° to +8° around its base, one full swing every 1800 ms.
    val tailWiggleAngleAnim = infiniteTransition.animateFloat(
        initialValue = -8f, targetValue = 8f,
        animationSpec = infiniteRepeatable(tween(900, easing = EaseInOutSine), RepeatMode.Reverse),
        label = "tailWiggle"
    )
    // The blink value is a vertical scale factor for the open eyes: 1 is fully open and 0 squashes
    // them to a line.
    val blink = remember { Animatable(1f) }
    // Rotation in degrees, applied to the whole canvas layer. It rests at 0 and only moves during
    // a tap wobble.
    val wobbleRotation = remember { Animatable(0f) }
    // Vertical offset in dp. Negative values lift the mascot, so -12 is a 12 dp jump upward.
    val hop = remember { Animatable(0f) }

    // Keyed on calmMode, so switching the mode cancels the running loop and starts a fresh one.
    // With calm mode on, the loop body never runs. Each cycle waits 3000 ms and then closes and
    // reopens the eyes in 80 ms each, about 3160 ms per blink.
    LaunchedEffect(calmMode) {
        // A blink every three seconds; calm mode keeps the eyes open.
        while (!calmMode) {
            delay(3000)
            blink.animateTo(0f, tween(80))
            blink.animateTo(1f, tween(80))
        }
    }
    // Keyed only on jumpTrigger, so calmMode is read once when the trigger changes. The first
    // composition usually has a trigger of 0 and so does not hop. A new trigger during a hop
    // restarts from the current offset.
    LaunchedEffect(jumpTrigger) {
        if (jumpTrigger > 0 && !calmMode) {
            // The hop rises quickly to -12 dp in 120 ms, then falls back under an underdamped
            // spring (0.5), which overshoots slightly below rest before settling.
            hop.animateTo(-12f, tween(120))
            hop.animateTo(0f, spring(dampingRatio = 0.5f))
        }
    }

    // The canvas is redrawn whenever an animated value read inside the draw block changes, without
    // recomposing the rest of the caller.
    Canvas(
        modifier = modifier
            .graphicsLayer {
                // The wobble and hop are applied as layer transforms, so the whole drawing rotates
                // around the layer centre and moves as one piece. drawMascot itself never sees
                // these values.
                rotationZ = wobbleRotation.value
                // The dp value is converted to pixels here, so the hop height stays the same
                // physical size across screen densities.
                translationY = hop.value.dp.toPx()
            }
            .semantics { contentDescription = dragonName }
            .clickable { onDragonClick(isHatched, onTap, scope, wobbleRotation) }
    ) {
        // In calm mode the three looping motions are replaced by their resting values: scale 1,
        // tail 0° and wing 0°. The transitions keep running, but their values are not read. The
        // blink is passed as the Animatable itself and read only where the open eyes are drawn.
        drawMascot(
            dragonType, isHatched, stage,
            if (calmMode) 1f else readBreathingScale(breathingScaleAnim), progressPercent,
            if (calmMode) 0f else readTailWiggleAngle(tailWiggleAngleAnim),
            if (calmMode) 0f else readWingFlapAngle(wingFlapAngleAnim),
            mood, blink, cosmetic
        )
    }
}

// Paints the mascot: the unhatched egg with its spots and cracks, or the hatched dragon
// with tail, wings, back spikes, body, head, face, mood marks and cosmetic.
private fun DrawScope.drawMascot(
    dragonType: String, hatched: Boolean, stage: String,
    breathScale: Float, progress: Float, tailWag: Float, wingAngle: Float,
    mood: String, blink: Animatable<Float, AnimationVector1D>, cosmetic: String,
) {
    // All geometry is centred on the canvas midpoint. Shapes are positioned by offsets from (cx,
    // cy).
    val cx = size.width / 2f
    val cy = size.height / 2f
    // This local `size` shadows DrawScope.size, which is why the right side reads `this.size`. It
    // is the base unit for the whole drawing: on a 400×300 canvas it is 300 × 0.28 = 84 px.
    val size = this.size.minDimension * 0.28f
    // The palette is looked up from dragonType on every draw call.
    val pal = dragonPalette(dragonType)

    // --- THE EGG PHASE ---
    if (!hatched && stage == "EGG") {
        // Without explicit start and end points, the linear gradient spans the draw area from its
        // top-left corner to its bottom-right corner.
        val eggBrush = Brush.linearGradient(listOf(pal.eggLight, pal.eggMid, pal.eggDark))
        // Two cubic curves trace the right half and then the left half of the egg, from the top
        // point down to the bottom point and back. With size 84, the top is at cy - 100.8 and the
        // bottom at cy + 92.4. The extra ±10 px on the lower control points widens the bottom of
        // the egg.
        val eggPath = Path().apply {
            moveTo(cx, cy - size * 1.2f)
            cubicTo(cx + size * 0.95f, cy - size * 1.2f, cx + size * 0.95f + 10f, cy + size * 1.1f, cx, cy + size * 1.1f)
            cubicTo(cx - size * 0.95f - 10f, cy + size * 1.1f, cx - size * 0.95f, cy - size * 1.2f, cx, cy - size * 1.2f)
            close()
        }
        drawPath(eggPath, eggBrush)
        // The outline is stroked after the fill, so it sits on top of the gradient edge.
        drawPath(eggPath, Color(0xFFFF8F00), style = Stroke(width = 4f))

        val spotColors = pal.spots
        // The spot offsets and radii are fixed pixel values around the centre and do not scale
        // with the canvas.
        val randomSpots = listOf(
            Offset(-20f, -30f) to 12f, Offset(15f, -15f) to 16f, Offset(-30f, 15f) to 10f,
            Offset(5f, 30f) to 18f, Offset(25f, 10f) to 8f, Offset(-10f, 0f) to 14f
        )
        // Colours cycle through pal.spots by index, so a three-colour list gives spots 0 and 3 the
        // same colour. The list must be non-empty, or the modulo throws.
        randomSpots.forEachIndexed { index, (offset, radius) ->
            val color = spotColors[index % spotColors.size]
            drawCircle(color.copy(alpha = 0.6f), radius, Offset(cx + offset.x, cy + offset.y))
        }

        // Cracks accumulate with progress. Any value above 0 draws the main zigzag, 0.4 or more
        // adds two side branches, and 0.8 or more adds a split near the top. For example, 0.5
        // draws the zigzag plus both branches. The default progressPercent of 1 draws every crack.
        if (progress > 0f) {
            val cracksPath = Path().apply {
                // Each moveTo starts a new disconnected subpath, so the branches begin on points
                // of the main zigzag without extra joining lines.
                moveTo(cx - 10f, cy - 30f); lineTo(cx + 15f, cy - 10f); lineTo(cx - 8f, cy + 10f); lineTo(cx + 20f, cy + 30f)
                if (progress >= 0.4f) {
                    moveTo(cx + 15f, cy - 10f); lineTo(cx + 40f, cy - 18f); lineTo(cx + 50f, cy + 2f)
                    moveTo(cx - 8f, cy + 10f); lineTo(cx - 35f, cy + 5f); lineTo(cx - 42f, cy + 25f)
                }
                if (progress >= 0.8f) {
                    moveTo(cx, cy - 50f); lineTo(cx - 25f, cy - 70f)
                }
            }
            // Cracks are drawn last so they sit over the shell and its spots.
            drawPath(cracksPath, Color(0xFF4E342E), style = Stroke(width = 4f))
        }
        // The egg phase ends here. The egg is drawn only when the mascot is unhatched and the
        // stage is "EGG"; every other combination, including an unhatched mascot at a later stage,
        // falls through to the dragon.
        return
    }

    // --- DYNAMIC TRANSFORMATION LOGIC BY STAGE ---
    val stageMult = if (stage == "BIG_KID") 1.3f else 1.0f
    // The stage changes proportions as well as overall size. For example, with size 84 and stage
    // BIG_KID, actualSize is 109.2, the head radius is 76.4 and the body radius is 114.7. A
    // HATCHLING has a head larger than its body (0.95 against 0.80). Any stage name not listed
    // uses the middle ratios.
    val headRatio = when (stage) { "HATCHLING" -> 0.95f; "BIG_KID" -> 0.70f; else -> 0.75f }
    val bodyRatio = when (stage) { "HATCHLING" -> 0.80f; "BIG_KID" -> 1.05f; else -> 1.00f }

    val actualSize = size * stageMult
    // The body sits a little below the canvas centre and the head above it, so the two circles
    // overlap. With actualSize 109.2, they are at cy + 26.2 and cy - 87.4.
    val bodyCenter = Offset(cx, cy + 0.24f * actualSize)
    val headCenter = Offset(cx, cy - 0.80f * actualSize)
    val headRadius = actualSize * headRatio
    val bodyRadius = actualSize * bodyRatio

    // Every dragon part is drawn inside this scale about the body centre, so breathing swells the
    // whole figure while the body stays anchored. Parts are painted back to front: tail, wings and
    // back spikes first, then body and head over them.
    withTransform({
        scale(breathScale, breathScale, bodyCenter)
    }) {
        // --- Tail ---
        val tBase = Offset(cx - actualSize * 0.44f, bodyCenter.y + actualSize * 0.12f)
        // The tail curve runs from tEnd through tBend to tTip. The spikes below are placed along
        // this same curve.
        val tEnd = Offset(cx - actualSize * 0.95f, bodyCenter.y - actualSize * 0.12f)
        val tBend = Offset(cx - actualSize * 0.77f, bodyCenter.y - actualSize * 0.24f)
        val tTip = Offset(cx - actualSize * 0.24f, bodyCenter.y - actualSize * 0.18f)
        // The wag rotates the tail about tBase, near where it joins the body, so the tip swings
        // more than the root.
        withTransform({
            rotate(tailWag, tBase)
        }) {
            // The tail starts inside the body's edge, so its joint is hidden once the body circle
            // is painted over it.
            val tailPath = Path().apply {
                moveTo(cx - actualSize * 0.12f, bodyCenter.y)
                quadraticTo(cx - actualSize * 0.88f, bodyCenter.y + actualSize * 0.25f, tEnd.x, tEnd.y)
                quadraticTo(tBend.x, tBend.y, tTip.x, tTip.y)
                close()
            }
            drawPath(tailPath, Brush.linearGradient(listOf(pal.bodyLight, pal.bodyDark)))
            // The accent circle sits on tEnd, the far end of the tail.
            drawCircle(pal.accent, actualSize * 0.1f, tEnd)
            // The three spikes sit at 30%, 55% and 80% of the way along the curve from tEnd
            // towards tTip.
            listOf(0.30f, 0.55f, 0.80f).forEach { t ->
                val sp = quadPoint(tEnd, tBend, tTip, t)
                val st = quadTangent(tEnd, tBend, tTip, t)
                // Perpendicular to the tail curve; the spike tip points along it
                val normal = Offset(st.y, -st.x)
                // Each spike's base runs 0.05·actualSize along the tangent on either side of the
                // curve point, and its apex lies 0.1·actualSize out along the normal.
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
        // The shoulders are mirror points on either side of the body. Each wing is drawn and
        // rotated about its own shoulder.
        val rightShoulder = Offset(cx + actualSize * 0.36f, bodyCenter.y - actualSize * 0.12f)
        withTransform({
            // The left and right wings use opposite rotation signs, so they flap as mirror images.
            // The 10° offset keeps them tilted even when the flap angle is 0.
            rotate(-wingAngle - 10f, pivot = leftShoulder)
        }) {
            // The wing has four outline points: the tip and three finger points running down
            // towards the body. Bones are drawn to the first three.
            val tip = Offset(cx - actualSize * 1.15f, bodyCenter.y - actualSize * 0.95f)
            val point1 = Offset(cx - actualSize * 0.95f, bodyCenter.y - actualSize * 0.45f)
            val point2 = Offset(cx - actualSize * 0.70f, bodyCenter.y - actualSize * 0.15f)
            val point3 = Offset(cx - actualSize * 0.40f, bodyCenter.y + actualSize * 0.10f)
            // The outline is a cubic leading edge from the shoulder to the tip, then three sagging
            // quadratic edges through the finger points, closed back to the shoulder.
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
            // The edge stroke is drawn after the fill so it stays visible. The bone lines drawn
            // next then cross over both.
            drawPath(wingPath, pal.wing)
            drawPath(wingPath, pal.wingEdge, style = Stroke(width = actualSize * 0.035f))
            // Bones go to the tip, point1 and point2 only. point3 is a closing point of the
            // membrane and gets no bone.
            listOf(tip, point1, point2).forEach { end ->
                drawLine(pal.wingEdge, leftShoulder, end, strokeWidth = actualSize * 0.028f, cap = StrokeCap.Round)
            }
        }
        withTransform({
            // This wing mirrors the left one: the x offsets are negated and the rotation sign is
            // flipped.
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
                // These use the same sag amounts as the left wing, so both membranes have the same
                // shape.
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
        // Angles use pointOnCircle's convention of 0° to the right, increasing clockwise on
        // screen. Angles from 195° to 245° therefore place the spikes on the upper-left of the
        // body, on the same side as the tail.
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
            // These are drawn before the body, so the body circle covers their bases and only the
            // points show.
            drawPath(spikePath, spikeColor)
            drawPath(spikePath, pal.spikeEdge, style = Stroke(width = actualSize * 0.025f))
        }

        // --- Body & Torso ---
        drawCircle(
            brush = Brush.radialGradient(listOf(pal.bodyLight, pal.bodyDark), center = bodyCenter, radius = bodyRadius),
            radius = bodyRadius, center = bodyCenter
        )
        // The belly is a smaller circle, 60% of the body radius, shifted down so it shows as a
        // lighter patch on the lower body.
        drawCircle(pal.belly, bodyRadius * 0.6f, Offset(bodyCenter.x, bodyCenter.y + actualSize * 0.1f))

        // --- Head ---
        drawCircle(
            brush = Brush.radialGradient(listOf(pal.bodyLight, pal.headDark), center = headCenter, radius = headRadius),
            radius = headRadius, center = headCenter
        )
        // The snout oval is centred 35% of the head radius below the head centre. It is 0.9 head
        // radii wide and 0.6 tall.
        val snoutCenter = Offset(cx, headCenter.y + headRadius * 0.35f)
        val snoutWidth = headRadius * 0.9f
        val snoutHeight = 0.6f * headRadius
        val snoutTopLeft = Offset(snoutCenter.x - snoutWidth / 2, snoutCenter.y - snoutHeight / 2)
        // The arc uses Compose angles, where 0° is three o'clock and angles increase clockwise. A
        // start of 20° with a 140° sweep therefore outlines only the lower rim of the snout.
        drawOval(pal.belly, snoutTopLeft, Size(snoutWidth, snoutHeight))
        drawArc(
            color = pal.snoutArc,
            startAngle = 20f, sweepAngle = 140f, useCenter = false,
            topLeft = snoutTopLeft,
            size = Size(snoutWidth, snoutHeight),
            style = Stroke(width = actualSize * 0.04f, cap = StrokeCap.Round)
        )

        // Nostrils
        val nostrilSpread = 0.18f * headRadius
        // The nostrils sit slightly above the snout centre, 0.18 head radii to each side. The
        // offsets in the oval below centre each 0.09×0.06 oval on its point.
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
            // Any mood other than OPEN_MOUTH or BLEH, including SLEEPING and unknown values, falls
            // to the smile in the last branch.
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
            // The control point lies below both ends, so the curve bows downward into a smile.
            val mouthPath = Path().apply {
                moveTo(snoutCenter.x - 0.28f * headRadius, snoutCenter.y + headRadius * 0.12f)
                quadraticTo(snoutCenter.x, snoutCenter.y + headRadius * 0.3f, snoutCenter.x + 0.28f * headRadius, snoutCenter.y + headRadius * 0.12f)
            }
            drawPath(mouthPath, pal.mouth, style = Stroke(width = actualSize * 0.05f, cap = StrokeCap.Round))
        }

        // Fangs
        if (mood != "SLEEPING" && mood != "BLEH") {
            // The fangs are drawn after the mouth so they overlap it. Each is a downward triangle
            // 0.1 head radii wide, centred 0.13 head radii either side of the snout centre.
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
            // The horns are placed from cy and actualSize rather than from the head, so a stage's
            // head ratio does not move them. With the default 0.75 ratio, the top of the head is
            // at cy - 1.55·actualSize, between the horn bases.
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
        // The eye spacing follows the head radius, while eye, pupil and glint sizes follow
        // actualSize. A HATCHLING's larger head therefore spreads the eyes without enlarging them.
        val eyeDx = headRadius * 0.38f
        val eyeRadius = actualSize * 0.15f
        val pupilRadius = actualSize * 0.0875f
        val glintRadius = actualSize * 0.04f
        listOf(-1f, 1f).forEach { side ->
            val ex = cx + side * eyeDx
            // Only the open-eye branch reads blink, so sleeping and BLEH eyes never blink.
            when (mood) {
                "SLEEPING" -> {
                    val lidPath = Path().apply {
                        moveTo(ex - actualSize * 0.12f, eyeY)
                        // The control point lies below both ends, so the lid curves down like a
                        // closed eye.
                        quadraticTo(ex, eyeY + 0.08f * actualSize, ex + actualSize * 0.12f, eyeY)
                    }
                    drawPath(lidPath, pal.mouth, style = Stroke(width = actualSize * 0.04f, cap = StrokeCap.Round))
                }
                "BLEH" -> {
                    // Squeezed eyes: two strokes meeting at the inner corner
                    val outerX = ex + side * actualSize * 0.1f
                    // For the left eye (side -1), the outer point is further left and the inner
                    // point further right. This mirrors the pair into two opposing chevrons.
                    val innerX = ex - side * actualSize * 0.1f
                    drawLine(pal.mouth, Offset(outerX, eyeY - actualSize * 0.05f), Offset(innerX, eyeY), strokeWidth = actualSize * 0.04f, cap = StrokeCap.Round)
                    drawLine(pal.mouth, Offset(outerX, eyeY + actualSize * 0.05f), Offset(innerX, eyeY), strokeWidth = actualSize * 0.04f, cap = StrokeCap.Round)
                }
                else -> {
                    val eyeCenter = Offset(ex, eyeY)
                    withTransform({
                        // Scaling only in y about the eye centre flattens the eye, pupil and glint
                        // together. At blink 0 they collapse to a horizontal line.
                        scale(1f, blink.value, eyeCenter)
                    }) {
                        drawCircle(Color.White, eyeRadius, eyeCenter)
                        // The pupil shifts toward the face's midline by 0.0125·actualSize, giving
                        // a slightly cross-eyed look, and the glint sits up and to the right of
                        // it.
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
                // Each cosmetic is placed from the head centre and head radius, so it follows the
                // head size of every stage. A cosmetic name not matched below draws nothing. The
                // hat's base sits 0.9 radii above the head centre, just inside the top edge, and
                // its tip sits at 1.6 radii.
                val hat = Path().apply {
                    moveTo(cx - headRadius * 0.30f, headCenter.y - headRadius * 0.9f)
                    lineTo(cx + headRadius * 0.30f, headCenter.y - headRadius * 0.9f)
                    lineTo(cx, headCenter.y - headRadius * 1.6f)
                    close()
                }
                drawPath(hat, Color(0xFFFF4081))
                drawCircle(Color(0xFFFFD700), headRadius * 0.12f, Offset(cx, headCenter.y - headRadius * 1.6f))
                // The two white lines run from points on the hat's base up to its tip, decorating
                // the hat's face.
                drawLine(Color.White, Offset(cx - headRadius * 0.15f, headCenter.y - headRadius * 0.9f), Offset(cx, headCenter.y - headRadius * 1.6f), strokeWidth = 3f)
                drawLine(Color.White, Offset(cx + headRadius * 0.15f, headCenter.y - headRadius * 0.9f), Offset(cx, headCenter.y - headRadius * 1.6f), strokeWidth = 3f)
            }
            "SCARF" -> {
                // The scarf is a band around the neck between 0.75 and 1.15 head radii below the
                // head centre. Curved top and bottom edges follow the chin.
                val scarf = Path().apply {
                    moveTo(cx - headRadius * 0.35f, headCenter.y + headRadius * 0.75f)
                    quadraticTo(cx, headCenter.y + headRadius * 0.95f, cx + headRadius * 0.35f, headCenter.y + headRadius * 0.75f)
                    lineTo(cx + headRadius * 0.30f, headCenter.y + headRadius * 0.95f)
                    quadraticTo(cx, headCenter.y + headRadius * 1.15f, cx - headRadius * 0.30f, headCenter.y + headRadius * 0.95f)
                    close()
                }
                drawPath(scarf, Color(0xFFF44336))
                // A loose end hangs down on the right, drawn in a darker red over the band.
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
                // The bow's knot sits at the neck, with two triangles opening away from it and a
                // small circle covering the point where they meet.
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
                // The crown outline zigzags across three points, with the tallest in the middle at
                // 1.4 head radii above the centre, and closes along a flat base.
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
                // The jewels sit exactly on the three crown points.
                drawCircle(Color(0xFFE91E63), headRadius * 0.05f, Offset(cx - headRadius * 0.35f, headCenter.y - headRadius * 1.30f))
                drawCircle(Color(0xFF2196F3), headRadius * 0.05f, Offset(cx, headCenter.y - headRadius * 1.40f))
                drawCircle(Color(0xFFE91E63), headRadius * 0.05f, Offset(cx + headRadius * 0.35f, headCenter.y - headRadius * 1.30f))
            }
        }
    }
}

/** Picks the colour palette for the element named in [dragonType]; the first matching keyword wins. */
fun dragonPalette(dragonType: String): DragonPalette = when {
    // Matching is a case-insensitive substring test checked from top to bottom, so the first
    // keyword found wins. "Fire Water" gives the fire palette. "Fairy" contains "air" and gets the
    // wind palette. Any name without a keyword, including an empty one, gets the last palette.
    dragonType.lowercase().contains("fire") -> DragonPalette(
        bodyDark = Color(0xFFFF8A65),
        bodyMid = Color(0xFFE64A19),
        bodyLight = Color(0xFFBF360C),
        bellyDark = Color(0xFFFFE0B2),
        bellyLight = Color(0xFFFFAB91),
        wingOuterDark = Color(0xFFD84315),
        wingInnerLight = Color(0xFFFFD54F),
        wingMembrane = Color(0xFFF57F17),
        wingMembraneHi = Color(0xFFFFE082),
        wingMembraneEdge = Color(0xFFFF7043),
        hornDark = Color(0xFF5D1A0A),
        hornLight = Color(0xFFE0A38A),
        legDark = Color(0xFF8D2A0A),
        legLight = Color(0xFFFFE0B2),
        toeLight = Color(0xFFFFAB91),
        eye = Color(0xFFE64A19),
        mouth = Color(0xFFBF360C),
        trail = listOf(Color(0xFFFFD54F), Color(0xFFFF7043), Color(0xFFFFCCBC)),
    )

    dragonType.lowercase().contains("water") -> DragonPalette(
        bodyDark = Color(0xFF4FC3F7),
        bodyMid = Color(0xFF0288D1),
        bodyLight = Color(0xFF01579B),
        bellyDark = Color(0xFFB3E5FC),
        bellyLight = Color(0xFF81D4FA),
        wingOuterDark = Color(0xFF0277BD),
        wingInnerLight = Color(0xFF4DD0E1),
        wingMembrane = Color(0xFF00838F),
        wingMembraneHi = Color(0xFFB3E5FC),
        wingMembraneEdge = Color(0xFF4DD0E1),
        hornDark = Color(0xFF01416B),
        hornLight = Color(0xFFA7C8DA),
        legDark = Color(0xFF014A7B),
        legLight = Color(0xFFE1F5FE),
        toeLight = Color(0xFF81D4FA),
        eye = Color(0xFF0288D1),
        mouth = Color(0xFF01579B),
        trail = listOf(Color(0xFF4DD0E1), Color(0xFF0288D1), Color(0xFFB3E5FC)),
    )

    // Either "wind" or "air" selects this palette, so any type containing those letters in
    // sequence lands here unless an earlier keyword matched.
    dragonType.lowercase().contains("wind") || dragonType.lowercase().contains("air") -> DragonPalette(
        bodyDark = Color(0xFF80DEEA),
        bodyMid = Color(0xFF00ACC1),
        bodyLight = Color(0xFF00838F),
        bellyDark = Color(0xFFE0F7FA),
        bellyLight = Color(0xFFB2EBF2),
        wingOuterDark = Color(0xFF0097A7),
        wingInnerLight = Color(0xFFB2DFDB),
        wingMembrane = Color(0xFF00796B),
        wingMembraneHi = Color(0xFFE0F7FA),
        wingMembraneEdge = Color(0xFF4DD0E1),
        hornDark = Color(0xFF004D52),
        hornLight = Color(0xFFA7D8DA),
        legDark = Color(0xFF00606B),
        legLight = Color(0xFFE0F7FA),
        toeLight = Color(0xFF80DEEA),
        eye = Color(0xFF00ACC1),
        mouth = Color(0xFF00838F),
        trail = listOf(Color(0xFFB2DFDB), Color(0xFF80DEEA), Color(0xFFE0F7FA)),
    )

    // A type such as "lightning" contains "light" and gets this palette.
    dragonType.lowercase().contains("light") -> DragonPalette(
        bodyDark = Color(0xFFFFE082),
        bodyMid = Color(0xFFFFA000),
        bodyLight = Color(0xFFFF8F00),
        bellyDark = Color(0xFFFFF8E1),
        bellyLight = Color(0xFFFFECB3),
        wingOuterDark = Color(0xFFFF8F00),
        wingInnerLight = Color(0xFFFFF176),
        wingMembrane = Color(0xFFF9A825),
        wingMembraneHi = Color(0xFFFFFDE7),
        wingMembraneEdge = Color(0xFFFFD54F),
        hornDark = Color(0xFF5D4037),
        hornLight = Color(0xFFE8D9A8),
        legDark = Color(0xFF8D6E00),
        legLight = Color(0xFFFFFDE7),
        toeLight = Color(0xFFFFE082),
        eye = Color(0xFFFFC107),
        mouth = Color(0xFFFF8F00),
        trail = listOf(Color(0xFFFFF176), Color(0xFFFFD54F), Color(0xFFFFFDE7)),
    )

    dragonType.lowercase().contains("earth") -> DragonPalette(
        bodyDark = Color(0xFFA1887F),
        bodyMid = Color(0xFF6D4C41),
        bodyLight = Color(0xFF4E342E),
        bellyDark = Color(0xFFD7CCC8),
        bellyLight = Color(0xFFBCAAA4),
        wingOuterDark = Color(0xFF5D4037),
        wingInnerLight = Color(0xFFAED581),
        wingMembrane = Color(0xFF558B2F),
        wingMembraneHi = Color(0xFFD7CCC8),
        wingMembraneEdge = Color(0xFF8D6E63),
        hornDark = Color(0xFF3E2723),
        hornLight = Color(0xFFC8B7B0),
        legDark = Color(0xFF3E2723),
        legLight = Color(0xFFEFEBE9),
        toeLight = Color(0xFFA1887F),
        eye = Color(0xFF6D4C41),
        mouth = Color(0xFF4E342E),
        trail = listOf(Color(0xFFAED581), Color(0xFFA1887F), Color(0xFFD7CCC8)),
    )

    dragonType.lowercase().contains("shadow") -> DragonPalette(
        bodyDark = Color(0xFF9575CD),
        bodyMid = Color(0xFF512DA8),
        bodyLight = Color(0xFF311B92),
        bellyDark = Color(0xFFD1C4E9),
        bellyLight = Color(0xFFB39DDB),
        wingOuterDark = Color(0xFF4527A0),
        wingInnerLight = Color(0xFF7E57C2),
        wingMembrane = Color(0xFF311B92),
        wingMembraneHi = Color(0xFFD1C4E9),
        wingMembraneEdge = Color(0xFFB388FF),
        hornDark = Color(0xFF1A0A3E),
        hornLight = Color(0xFFBCAFD0),
        legDark = Color(0xFF2A1A5E),
        legLight = Color(0xFFEDE7F6),
        toeLight = Color(0xFF9575CD),
        eye = Color(0xFF512DA8),
        mouth = Color(0xFF311B92),
        trail = listOf(Color(0xFFB388FF), Color(0xFF7E57C2), Color(0xFFD1C4E9)),
    )

    dragonType.lowercase().contains("galaxy") -> DragonPalette(
        bodyDark = Color(0xFF7986CB),
        bodyMid = Color(0xFF303F9F),
        bodyLight = Color(0xFF1A237E),
        bellyDark = Color(0xFFC5CAE9),
        bellyLight = Color(0xFF9FA8DA),
        wingOuterDark = Color(0xFF283593),
        wingInnerLight = Color(0xFFFFD54F),
        wingMembrane = Color(0xFF303F9F),
        wingMembraneHi = Color(0xFFE8EAF6),
        wingMembraneEdge = Color(0xFFB39DDB),
        hornDark = Color(0xFF0A0A3E),
        hornLight = Color(0xFFAAB0D0),
        legDark = Color(0xFF1A1A5E),
        legLight = Color(0xFFE8EAF6),
        toeLight = Color(0xFF7986CB),
        eye = Color(0xFF303F9F),
        mouth = Color(0xFF1A237E),
        trail = listOf(Color(0xFFFFD54F), Color(0xFFFFFFFF), Color(0xFF9FA8DA)),
    )

    dragonType.lowercase().contains("nature") -> DragonPalette(
        bodyDark = Color(0xFF66BB6A),
        bodyMid = Color(0xFF388E3C),
        bodyLight = Color(0xFF1B5E20),
        bellyDark = Color(0xFFC8E6C9),
        bellyLight = Color(0xFFA5D6A7),
        wingOuterDark = Color(0xFF2E7D32),
        wingInnerLight = Color(0xFFAED581),
        wingMembrane = Color(0xFF558B2F),
        wingMembraneHi = Color(0xFFDCEDC8),
        wingMembraneEdge = Color(0xFFFF8A65),
        hornDark = Color(0xFF1B3A1E),
        hornLight = Color(0xFFB0CDB0),
        legDark = Color(0xFF2E5E2A),
        legLight = Color(0xFFE8F5E9),
        toeLight = Color(0xFFA5D6A7),
        eye = Color(0xFF388E3C),
        mouth = Color(0xFF1B5E20),
        trail = listOf(Color(0xFFAED581), Color(0xFFFFD54F), Color(0xFFC8E6C9)),
    )

    else -> DragonPalette(
        bodyDark = Color(0xFFE040FB),
        bodyMid = Color(0xFF8E24AA),
        bodyLight = Color(0xFF7B1FA2),
        bellyDark = Color(0xFFF8BBD0),
        bellyLight = Color(0xFFFF8A80),
        wingOuterDark = Color(0xFFD32F2F),
        wingInnerLight = Color(0xFF26C6DA),
        wingMembrane = Color(0xFF00838F),
        wingMembraneHi = Color(0xFFFFD700),
        wingMembraneEdge = Color(0xFFFF4081),
        hornDark = Color(0xFF4A148C),
        hornLight = Color(0xFFE1A7B8),
        legDark = Color(0xFF6A1B9A),
        legLight = Color(0xFFFFF9C4),
        toeLight = Color(0xFFFFE082),
        eye = Color(0xFFFFB300),
        mouth = Color(0xFFFF8F00),
        trail = listOf(Color(0xFFE57373), Color(0xFF4FC3F7), Color(0xFFAED581)),
    )
}

/** Point on a circle of [radius] around [c] at [degrees], measured with 0° = right, going DOWN. */
private fun pointOnCircle(c: Offset, radius: Float, degrees: Float): Offset {
    // Because screen y grows downward, positive angles go clockwise. For example, 90° gives a
    // point directly below the centre.
    val r = Math.toRadians(degrees.toDouble())
    return Offset(c.x + radius * cos(r).toFloat(), c.y + radius * sin(r).toFloat())
}

/** Quadratic bezier point. */
private fun quadPoint(p0: Offset, control: Offset, p2: Offset, t: Float): Offset {
    // This is the Bernstein form of the quadratic curve: t = 0 returns p0, t = 1 returns p2, and t
    // = 0.5 returns 0.25·p0 + 0.5·control + 0.25·p2.
    val u = 1f - t
    return Offset(
        u * u * p0.x + 2f * u * t * control.x + t * t * p2.x,
        u * u * p0.y + 2f * u * t * control.y + t * t * p2.y,
    )
}

/** Tangent of a quadratic bezier at [t] (then normalized). */
private fun quadTangent(p0: Offset, control: Offset, p2: Offset, t: Float): Offset {
    // These are the derivative of the curve at t, a blend of the two control-leg vectors.
    val dx = 2f * (1f - t) * (control.x - p0.x) + 2f * t * (p2.x - control.x)
    val dy = 2f * (1f - t) * (control.y - p0.y) + 2f * t * (p2.y - control.y)
    val len = sqrt(dx * dx + dy * dy)
    // A zero-length derivative (for example, all three points equal) would divide by zero. It
    // falls back to the unit vector pointing right, so callers always get a unit-length tangent.
    return if (len > 0f) Offset(dx / len, dy / len) else Offset(1f, 0f)
}

/** A control point sagging from the chord midpoint toward [towards] by [pull] (0=chord, 1=full drop). */
private fun sagCtrl(a: Offset, b: Offset, towards: Offset, pull: Float): Offset {
    // The control point moves from the chord midpoint part-way toward the target. For example, a =
    // (0, 0), b = (10, 0), towards = (5, 10) and pull 0.35 give (5, 3.5), so the edge bows 3.5 px
    // toward the shoulder.
    val mid = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f)
    return Offset(
        mid.x + (towards.x - mid.x) * pull,
        mid.y + (towards.y - mid.y) * pull,
    )
}

// ─────────────────────────────────────────────────────────────────────────────
// Private helpers
// ─────────────────────────────────────────────────────────────────────────────

/**
 * Plays a quick rotation "wobble" on [wobbleRotation] to signal a click
 * interaction.  The sequence is: +12° → -12° → +8° → -8° → +4° → 0°.
 *
 * The swings use linear tweens; the final return to 0° settles with a spring.
 */
private fun triggerWobble(
    coroutineScope: CoroutineScope,
    wobbleRotation: Animatable<Float, AnimationVector1D>
) {
    // The sequence runs in a new coroutine, so the click handler returns at once. A second tap
    // starts another animateTo on the same Animatable, which cancels the running one, so the
    // newest wobble takes over from the current angle.
    coroutineScope.launch {
        // The first swing is quicker (50 ms) because it starts from rest. Together the swings take
        // 370 ms before the spring settles.
        wobbleRotation.animateTo(
            targetValue = 12f,
            animationSpec = tween(durationMillis = 50, easing = LinearEasing)
        )
        wobbleRotation.animateTo(
            targetValue = -12f,
            animationSpec = tween(durationMillis = 80, easing = LinearEasing)
        )
        wobbleRotation.animateTo(
            targetValue = 8f,
            animationSpec = tween(durationMillis = 80, easing = LinearEasing)
        )
        wobbleRotation.animateTo(
            targetValue = -8f,
            animationSpec = tween(durationMillis = 80, easing = LinearEasing)
        )
        wobbleRotation.animateTo(
            targetValue = 4f,
            animationSpec = tween(durationMillis = 80, easing = LinearEasing)
        )
        // An underdamped spring (0.5) overshoots 0 slightly before settling, so the wobble ends
        // softly instead of stopping dead.
        wobbleRotation.animateTo(
            targetValue = 0f,
            animationSpec = spring(
                dampingRatio = 0.5f
            )
        )
    }
}

// Reads the current breathing scale from its animated state
private fun readBreathingScale(breathingScaleAnim: State<Float>): Float =
    breathingScaleAnim.value

// Reads the current wing flap angle from its animated state
private fun readWingFlapAngle(wingFlapAngleAnim: State<Float>): Float =
    wingFlapAngleAnim.value

// Reads the current tail wiggle angle from its animated state
private fun readTailWiggleAngle(tailWiggleAngleAnim: State<Float>): Float =
    tailWiggleAngleAnim.value

// Click handler: wobbles the mascot while not hatched, then forwards the click
private fun onDragonClick(
    isHatched: Boolean,
    onClick: () -> Unit,
    coroutineScope: CoroutineScope,
    wobbleRotation: Animatable<Float, AnimationVector1D>
) {
    // Only an unhatched mascot wobbles; a hatched dragon just forwards the tap.
    if (!isHatched) {
        triggerWobble(coroutineScope, wobbleRotation)
    }
    // The callback runs right away, alongside the wobble that has just started, not after it
    // finishes.
    onClick()
}
