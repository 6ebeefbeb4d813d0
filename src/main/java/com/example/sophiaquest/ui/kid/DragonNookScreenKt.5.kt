package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.sin

@Composable
fun DragonNookScreen(
    onHome: () -> Unit,
    onOpenLetters: (() -> Unit)? = null
) {
    val calmMode = LocalCalmMode.current

    val density = LocalDensity.current
    // This converts using the screen density only. It ignores font scale.
    fun Dp.toPx(): Float = value * density.density

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {

        var starSceneStars by remember { mutableStateOf<List<StarPoint>>(emptyList()) }
        val customConnections = remember { mutableStateListOf<Pair<Int, Int>>() }

        val screenHPx = constraints.maxHeight.toFloat()
        val screenWPx = constraints.maxWidth.toFloat()

        val skyColors = listOf(
            Color(0xFFFAFAFA),
            Color(0xFFE8E8E8),
            Color(0xFFD0D0D0)
        )

        val floorBrush = Brush.verticalGradient(
            listOf(
                Color(0xFFD7CCC8),
                Color(0xFFA1887F)
            )
        )

        // These six fallback stars share their x fractions and heights with the night sky's
        // procedural stars, so constellation beads sit on the twinkling stars until a star scene
        // is loaded.
        val skyStars = if (starSceneStars.isNotEmpty()) {
            starSceneStars
        } else {
            mutableListOf<StarPoint>().apply {
                add(StarPoint(0.15f, 40f, false, false, false))
                add(StarPoint(0.35f, 90f, false, false, false))
                add(StarPoint(0.55f, 50f, false, false, false))
                add(StarPoint(0.80f, 110f, false, false, false))
                add(StarPoint(0.90f, 45f, false, false, false))
                add(StarPoint(0.05f, 120f, false, false, false))
            }
        }
        val skyStarsCount = skyStars.size
        val skyStarPositions = skyStars.map { sp ->
            val x = sp.x.coerceIn(0f, 1f) * screenWPx
            // The value in yPx is read as dp, not pixels, and is capped at 75% of the height so
            // stars stay above the floor at 78%. For example, 120 at density 3 gives 360 px, which
            // is capped to 300 px on a 400 px screen.
            val y = sp.yPx.dp.toPx().coerceAtMost(screenHPx * 0.75f)
            Offset(x, y)
        }

        // ===================== Sky theme: DAY, DUSK or NIGHT =====================
        var skyTheme by remember { mutableStateOf("DAY") }

        var chestPos by remember { mutableStateOf(Offset.Zero) }
        var bowlPos by remember { mutableStateOf(Offset.Zero) }
        var pillowPos by remember { mutableStateOf(Offset.Zero) }
        var mascotPos by remember { mutableStateOf(Offset.Zero) }
        var ballY by remember { mutableStateOf(0f) }
        var ballRestY by remember { mutableStateOf(0f) }
        var ballScaleX by remember { mutableStateOf(1f) }
        var ballX by remember { mutableStateOf(0f) }
        var activeToy by remember { mutableStateOf("CHEST") }
        var nookState by remember { mutableStateOf(NookState.HAPPY_IDLE) }
        var frameTick by remember { mutableStateOf(0L) }
        var selectedStarIndex by remember { mutableStateOf<Int?>(null) }

        // 1. Calculate floor boundary
        val floorY = remember(screenHPx) {
            // This must match horizonY inside the Canvas (also 78% of its height). Toys and the
            // ball rest are placed against this line.
            screenHPx * 0.78f
        }

        // Keyed on size, so props are placed again after a resize or rotation. Until this runs
        // they stay at Offset.Zero, which drawShadow skips.
        LaunchedEffect(screenHPx, screenWPx) {
            chestPos = Offset(screenWPx * 0.22f, floorY - 120.dp.toPx())
            bowlPos = Offset(screenWPx * 0.45f, floorY - 150.dp.toPx())
            pillowPos = Offset(screenWPx * 0.72f, floorY - 120.dp.toPx())

            ballY = screenHPx * 0.10f
            ballRestY = floorY - 100.dp.toPx()
        }

        val dragonOffsetY = remember { Animatable(0f) }
        val dragonOffsetX = remember { Animatable(0f) }

        // ------------- Update main animation loop (triggers recomposition) -------------

        LaunchedEffect(Unit) {
            while (true) {
                // Wall-clock milliseconds serve as the animation phase, so motion continues from
                // real time rather than restarting each time the screen opens.
                val currentTime = System.currentTimeMillis()

                // Current time drives the cloud drift and the star twinkle
                frameTick = currentTime

                // The loop runs until the composable leaves composition, which cancels the effect.
                delay(16L) // roughly 60fps
            }
        }

        Canvas(modifier = Modifier.fillMaxSize()) {
            // Reading the frame tick makes this Canvas redraw every frame
            val t = frameTick

            // Draw bright background gradient
            val horizonY = size.height * 0.78f

            val brush = Brush.verticalGradient(skyColors, 0f, horizonY)
            drawRect(brush = brush, size = Size(size.width, horizonY))

            // Cloud drift runs at half speed in calm mode
            val cloudTime = if (calmMode) t / 2000f else t / 1000f

            // --- Floating cloud overlays with ultra-slow smooth drift ---
            if (skyTheme == "DAY" || skyTheme == "DUSK") {
                // Cloud A: drift from right to left slow
                val cloudAOffset = (cloudTime * 15f) % (size.width * 1.5f)
                // The offset wraps every 1.5 widths. With a 1000 px width the lead puff's center
                // runs from x = 1000 to -500, then jumps back to the right edge.
                drawCircle(
                    color = Color.White.copy(alpha = 0.5f),
                    radius = 40.dp.toPx(),
                    center = Offset(size.width - cloudAOffset, 100.dp.toPx())
                )
                drawCircle(
                    color = Color.White.copy(alpha = 0.5f),
                    radius = 55.dp.toPx(),
                    center = Offset(size.width + 40.dp.toPx() - cloudAOffset, 110.dp.toPx())
                )
                drawCircle(
                    color = Color.White.copy(alpha = 0.5f),
                    radius = 40.dp.toPx(),
                    center = Offset(size.width + 80.dp.toPx() - cloudAOffset, 110.dp.toPx())
                )

                // Cloud B starts half a screen width ahead of A and moves faster, so the two never
                // line up.
                val cloudBOffset = (cloudTime * 20f + size.width * 0.5f) % (size.width * 1.5f)
                drawCircle(
                    color = Color.White.copy(alpha = 0.3f),
                    radius = 30.dp.toPx(),
                    center = Offset(size.width - cloudBOffset, 60.dp.toPx())
                )
                drawCircle(
                    color = Color.White.copy(alpha = 0.3f),
                    radius = 40.dp.toPx(),
                    center = Offset(size.width + 30.dp.toPx() - cloudBOffset, 70.dp.toPx())
                )
                drawCircle(
                    color = Color.White.copy(alpha = 0.3f),
                    radius = 30.dp.toPx(),
                    center = Offset(size.width + 60.dp.toPx() - cloudBOffset, 70.dp.toPx())
                )
            }

            when (skyTheme) {
                "DAY" -> {
                    // Bright sun at top-right
                    drawCircle(
                        color = Color(0xFFFFF59D), // Warm sun light
                        radius = 60.dp.toPx(),
                        center = Offset(size.width - 70.dp.toPx(), 70.dp.toPx())
                    )
                    drawCircle(
                        color = Color(0xFFFDD835), // Sun core
                        radius = 45.dp.toPx(),
                        center = Offset(size.width - 70.dp.toPx(), 70.dp.toPx())
                    )
                }
                "DUSK" -> {
                    // Sun hovering slightly above horizon at center-left
                    drawCircle(
                        color = Color(0xFFFF5722), // Orange twilight sun
                        radius = 50.dp.toPx(),
                        center = Offset(size.width * 0.3f, horizonY - 10.dp.toPx())
                    )

                    // A few bright stars in the upper sky
                    drawCircle(color = Color(0xFFFFF9C4), radius = 3.dp.toPx(), center = Offset(size.width * 0.7f, 40.dp.toPx()))
                    drawCircle(color = Color(0xFFFFF9C4), radius = 2.5f, center = Offset(size.width * 0.85f, 90.dp.toPx()))
                    drawCircle(color = Color(0xFFFFF9C4), radius = 4.dp.toPx(), center = Offset(size.width * 0.1f, 60.dp.toPx()))
                }
                "NIGHT" -> {
                    // Generate 6 twinkling procedural stars
                    val procStars = listOf(
                        Offset(size.width * 0.15f, 40.dp.toPx()) to 3.dp.toPx(),
                        Offset(size.width * 0.35f, 90.dp.toPx()) to 4.dp.toPx(),
                        Offset(size.width * 0.55f, 50.dp.toPx()) to 2.5f,
                        Offset(size.width * 0.80f, 110.dp.toPx()) to 3.5f,
                        Offset(size.width * 0.90f, 45.dp.toPx()) to 2.dp.toPx(),
                        Offset(size.width * 0.05f, 120.dp.toPx()) to 3.dp.toPx()
                    )
                    for ((pos, baseR) in procStars) {
                        // Pulse runs from 0.6 to 1.4, giving alpha 0.3 to 0.7. Adding pos.x to the
                        // phase keeps the stars from pulsing in step.
                        val pulse = 1f + sin(t / 1000f * 2f + pos.x) * 0.4f
                        drawCircle(
                            color = Color.White.copy(alpha = pulse * 0.5f),
                            radius = baseR * pulse,
                            center = pos
                        )
                    }

                    // Big gleaming moon at top-right
                    drawCircle(
                        color = Color(0xFFFFF59D), // Warm moon light
                        radius = 40.dp.toPx(),
                        center = Offset(size.width * 0.8f, 80.dp.toPx())
                    )
                    drawCircle(
                        color = Color(0xFFFFF9C4), // Moon core
                        radius = 30.dp.toPx(),
                        center = Offset(size.width * 0.8f, 80.dp.toPx())
                    )
                    // Moon craters
                    drawCircle(
                        color = Color(0xFFFFF176).copy(alpha = 0.5f),
                        radius = 6.dp.toPx(),
                        center = Offset(size.width * 0.8f - 15.dp.toPx(), 75.dp.toPx())
                    )
                    drawCircle(
                        color = Color(0xFFFFF176).copy(alpha = 0.5f),
                        radius = 4.dp.toPx(),
                        center = Offset(size.width * 0.8f + 10.dp.toPx(), 65.dp.toPx())
                    )
                    drawCircle(
                        color = Color(0xFFFFF176).copy(alpha = 0.5f),
                        radius = 8.dp.toPx(),
                        center = Offset(size.width * 0.8f + 5.dp.toPx(), 90.dp.toPx())
                    )

                    // Draw the constellations
                    if (skyStarsCount > 0) {
                        // Draw traditional chain lines first
                        val traditionalLimit = minOf(skyStarsCount - 1, skyStarPositions.size - 1)
                        // Each step joins star i to i + 1, so n stars give n - 1 segments. With
                        // one star nothing is drawn.
                        for (i in 0 until traditionalLimit) {
                            drawLine(
                                color = Color(0x33B2EBF2),
                                start = skyStarPositions[i],
                                end = skyStarPositions[i + 1],
                                strokeWidth = 2.dp.toPx()
                            )
                        }
                        // Draw custom connection lines second, over the chain lines
                        for ((a, b) in customConnections) {
                            // Pairs that point past the current star list are skipped, so
                            // connections saved against a larger scene do not crash drawing.
                            if (a < skyStarsCount && b < skyStarsCount) {
                                drawLine(
                                    color = Color(0xFF80DEEA),
                                    start = skyStarPositions[a],
                                    end = skyStarPositions[b],
                                    strokeWidth = 3.dp.toPx()
                                )
                            }
                        }

                        val visibleCount = minOf(skyStarsCount, skyStarPositions.size)
                        for (i in 0 until visibleCount) {
                            val pos = skyStarPositions[i]
                            // Only the selected star skips the twinkle. It gets a fixed larger
                            // cyan halo and bead.
                            val isSelected = selectedStarIndex != null && selectedStarIndex == i
    
                            // Twinkle effect for stars if not selected
                            val twinkle = 1f + sin(t / 1000f * 3f + pos.x) * 0.2f
                            // The twinkle factor stays between 0.8 and 1.2, so the halo alpha
                            // varies from 0.24 to 0.36 and the radius from 4.8 to 7.2 dp.
                            val baseAlpha = if (isSelected) 0.5f else twinkle * 0.3f
                            val baseRadius = if (isSelected) 12.dp.toPx() else 6.dp.toPx() * twinkle
                            val coreSize = (if (isSelected) 6.dp else 4.dp).toPx()
    
                            drawCircle(
                                color = (if (isSelected) Color(0xFF00E5FF) else Color.White).copy(alpha = baseAlpha),
                                radius = baseRadius,
                                center = pos
                            )
                            // Center bright bead
                            drawCircle(
                                color = if (isSelected) Color(0xFF00E5FF) else Color.White,
                                radius = coreSize,
                                center = pos
                            )
                        }
                    }
                }
            }

            // Floor
            drawRect(brush = floorBrush, topLeft = Offset(0f, horizonY), size = Size(size.width, size.height - horizonY))
            drawLine(
                color = Color.Black.copy(alpha = 0.08f),
                start = Offset(0f, horizonY),
                end = Offset(size.width, horizonY),
                strokeWidth = 6f
            )

            // Helper for shadows
            fun drawShadow(pos: Offset?, baseW: Float, baseH: Float, isLifted: Boolean, alphaMultiplier: Float = 1f) {
                // Offset.Zero means "not placed yet", so no shadow is drawn at the top-left corner
                // before layout.
                if (pos == null || pos == Offset.Zero) return
                // A lifted object casts a narrower (80%) and lighter shadow.
                val w = if (isLifted) baseW * 0.8f else baseW
                val alpha = if (isLifted) 0.15f * alphaMultiplier else 0.25f * alphaMultiplier
                // The oval is 0.3 × baseW tall and centered vertically at pos.y + baseH. For baseW
                // = 70 dp it is 21 dp tall and starts 10.5 dp above that line.
                drawOval(
                    color = Color.Black.copy(alpha = alpha),
                    topLeft = Offset(pos.x - w / 2f, pos.y + baseH - baseW * 0.15f),
                    size = Size(w, baseW * 0.3f)
                )
            }

            // Draw shadows first
            drawShadow(chestPos, 70.dp.toPx(), 43.dp.toPx(), activeToy == "BALL" || activeToy == "BUBBLES" || activeToy == "DRESS_UP")
            // The bowl lifts only while feeding, and the pillow only while napping.
            drawShadow(bowlPos, 60.dp.toPx(), 38.dp.toPx(), activeToy == "FEEDING")
            drawShadow(pillowPos, 66.dp.toPx(), 38.dp.toPx(), nookState == NookState.NAPPING)

            // Dragon shadow
            val dragonMaxRise = 100f

            // Dragon shadow fades as the dragon rises, down to 0.1
            val dragonAlpha = (1f - (Math.abs(dragonOffsetY.value) / dragonMaxRise)).coerceIn(0.1f, 1f)

            // Upward offsets are negative, so the dragon counts as lifted once it rises more than
            // 10 units.
            drawShadow(
                Offset(mascotPos.x + dragonOffsetX.value.dp.toPx(), mascotPos.y),
                120.dp.toPx(), 110.dp.toPx(),
                dragonOffsetY.value < -10f,
                dragonAlpha
            )

            // Ball shadow
            if (activeToy == "BALL") {
                val ballR = 16.dp.toPx()
                // Compute shadow growth rate based on ball's distance from ground
                val dragonBallDist = ballRestY - ballY
                val startIgnore = 0f
                val endIgnore = 160.dp.toPx()
                // Shadow strength falls linearly with height. At distance 0 it is 1, at 80 dp it
                // is 0.5, and from 144 dp up it clamps to 0.1. A ball below its rest gives more
                // than 1, which clamps to 1.
                val targetAlpha = (1f - (dragonBallDist - startIgnore) / (endIgnore - startIgnore)).coerceIn(0.1f, 1f)

                // Width follows squash and height. At rest and unsquashed it is 32 dp wide and 9.6
                // dp tall, and it shrinks as the ball climbs.
                val sW = ballR * 2f * ballScaleX * targetAlpha
                val sH = sW * 0.3f // Flattened oval on the ground
                // The shadow is anchored at ballRestY, not ballY, so it stays on the ground while
                // the ball moves.
                drawOval(
                    color = Color.Black.copy(alpha = targetAlpha * 0.3f),
                    topLeft = Offset(ballX - sW / 2f, ballRestY - sH / 2f),
                    size = Size(sW, sH)
                )
            }

        }

    }
}
