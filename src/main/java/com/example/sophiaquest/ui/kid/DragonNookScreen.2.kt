package com.example.sophiaquest.ui.kid

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseOutQuad
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bounce frame: lifts the ball above its rest point by the animated share of the
// current bounce height and squashes it (taller, narrower).
internal fun Animatable<Float, AnimationVector1D>.bounceBallFrame(
    restPos: Offset,
    height: Ref.FloatRef,
    ballY: MutableState<Float>,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>
) {
    // With height 100px and value 0.5, the ball sits 50px above its rest point.
    ballY.value = restPos.y - height.element * value
    ballScaleY.value = 1.15f
    ballScaleX.value = 0.85f
}

private fun playBallPopOut(
    coroutineScope: CoroutineScope,
    ballPrimaryColor: MutableState<Color>,
    ballSecondaryColor: MutableState<Color>,
    isBallInFlight: MutableState<Boolean>,
    chestPos: MutableState<Offset>,
    mascotPos: MutableState<Offset>,
    density: Density,
    ballRestX: MutableState<Float>,
    ballRestY: MutableState<Float>,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    calmMode: Boolean,
    view: View,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>,
    dragonMood: MutableState<String>,
    mascotJumpTrigger: MutableState<Int>
) {
    // Pick two different random ball colors
    val palettes = listOf(
        Color(0xFFE53935), Color(0xFF1E88E5), Color(0xFFFDD835),
        Color(0xFF43A047), Color(0xFF8E24AA), Color(0xFFFB8C00)
    )
    ballPrimaryColor.value = palettes.random()
    // Filtering out the primary guarantees a different second color; the six distinct entries keep
    // the filtered list from ever being empty.
    ballSecondaryColor.value = palettes.filter { it != ballPrimaryColor.value }.random()

    coroutineScope.launch {
        isBallInFlight.value = true
        // Snapshot taken at launch so the whole arc keeps its start point even if the chest or
        // mascot state moves mid-flight.
        val chestPosValue = chestPos.value
        val mascotPosValue = mascotPos.value

        val flightEnd = Offset(
            x = mascotPosValue.x + toPx(80f, density),
            y = chestPos.value.y
        )

        // Ball comes to rest beside the mascot, level with the chest
        ballRestX.value = flightEnd.x
        ballRestY.value = flightEnd.y

        // Trajectory Flight (Launch)
        val flightDuration = 750
        val flight = Animatable(0f)
        flight.animateTo(targetValue = 1f, animationSpec = tween(flightDuration, easing = EaseOutQuad)) {
            val p = value
            val flightHeight = toPx(160f, density)
            // Smaller y is higher on screen, so the apex sits 160dp above the higher of the two
            // endpoints.
            val controlY = minOf(chestPosValue.y, flightEnd.y) - flightHeight

            val currentX = chestPosValue.x + (flightEnd.x - chestPosValue.x) * p
            // Split at p = 0.5 of the eased progress; with EaseOutQuad that point comes at about
            // 29% of the time (roughly 220 of 750 ms), so the rise is quicker than the fall.
            val currentY = if (p<0.5f) {
                // Go up
                val upP = p/0.5f
                chestPosValue.y + (controlY - chestPosValue.y) * upP
            } else {
                // Come down
                val downP = (p-0.5f)/0.5f
                controlY + (flightEnd.y - controlY) * downP
            }
            ballX.value = currentX
            ballY.value = currentY
        }

        // Runs only after animateTo returns; a cancelled flight never reaches the bounce.
        bounceBall(
            calmMode, view, coroutineScope, density, ballScaleY, ballScaleX, ballY, ballX,
            isBallInFlight, dragonMood, mascotJumpTrigger, flightEnd
        )
    }
}
