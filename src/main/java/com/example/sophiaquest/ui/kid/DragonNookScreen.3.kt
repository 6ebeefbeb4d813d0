package com.example.sophiaquest.ui.kid

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInQuad
import androidx.compose.animation.core.EaseOutQuad
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.example.sophiaquest.utils.SoundSynth
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

private fun bopBallRally(
    coroutineScope: CoroutineScope,
    isBallInFlight: MutableState<Boolean>,
    lastInteractionTime: MutableState<Long>,
    view: View,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    mascotPos: MutableState<Offset>,
    density: Density,
    dragonMood: MutableState<String>,
    mascotJumpTrigger: MutableState<Int>,
    calmMode: Boolean,
    particles: SnapshotStateList<Particle>,
    ballRestX: MutableState<Float>,
    ballRestY: MutableState<Float>,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>
) {
    // A tap while the ball is flying is ignored.
    if (isBallInFlight.value) return
    lastInteractionTime.value = System.currentTimeMillis()

    coroutineScope.launch {
        isBallInFlight.value = true
        val startPos = Offset(ballX.value, ballY.value)
        // The target is taken once, so the ball does not follow the mascot if it moves mid-flight.
        val endTarget = getMascotPos(mascotPos)
        // Target the mouth area roughly, accounting for size offset
        val hitX = endTarget.x
        val hitY = endTarget.y - 40.dp.toPx(density)
        val targetPos = Offset(hitX, hitY)

        val anim = Animatable(0f)

        // 1. Fly to Mouth
        anim.animateTo(1f, tween(450, easing = EaseOutQuad)) {
            val progress = value
            ballX.value = startPos.x + (targetPos.x - startPos.x) * progress
            val jumpHeight = 80.dp.toPx(density)
            // sin(progress * PI) is 0 at both ends and 1 at progress 0.5, so the ball rises 80dp
            // at mid-flight yet still lands exactly on the target. It is subtracted because screen
            // y grows downward.
            val jump = sin(progress * PI.toFloat()) * jumpHeight
            ballY.value = startPos.y + (targetPos.y - startPos.y) * progress - jump
        }

        // 2. Chomp!
        dragonMood.value = "OPEN_MOUTH"
        mascotJumpTrigger.value += 1
        SoundSynth.playRandomPop()
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        emitParticles(calmMode, particles, ParticleType.SPARKLE, ballX.value, ballY.value, count = 4)
        delay(100)
        dragonMood.value = "IDLE"

        // 3. Spit out
        anim.snapTo(0f)
        anim.animateTo(1f, tween(500, easing = EaseInQuad)) {
            val progress = value
            // The rest position is read every frame, so a change to it during the flight is
            // followed.
            ballX.value = targetPos.x + (ballRestX.value - targetPos.x) * progress
            val jumpHeight = 60.dp.toPx(density)
            val jump = sin(progress * PI.toFloat()) * jumpHeight
            ballY.value = targetPos.y + (ballRestY.value - targetPos.y) * progress - jump
        }

        // 4. Bounce down with squash & stretch
        bounceBall(
            calmMode = calmMode,
            view = view,
            scope = coroutineScope,
            density = density,
            ballScaleY = ballScaleY,
            ballScaleX = ballScaleX,
            ballY = ballY,
            ballX = ballX,
            isBallInFlight = isBallInFlight,
            dragonMood = dragonMood,
            mascotJumpTrigger = mascotJumpTrigger,
            restPos = Offset(ballRestX.value, ballRestY.value)
        )
    }
}

private fun blowBubbles(
    coroutineScope: CoroutineScope,
    calmMode: Boolean,
    activeBubbles: SnapshotStateList<Bubble>,
    dragonMood: MutableState<String>,
    mouthPos: State<Offset>,
    density: Density
) {
    coroutineScope.launch {
        dragonMood.value = "OPEN_MOUTH"
        SoundSynth.playChirp()
        delay(300) // Wait for the dragon to "puff"

        // All bubbles share one start time even though they are added 150ms apart.
        val startTime = System.currentTimeMillis()
        val random = Random()
        // Blow 4 bubbles in calm mode, 8 otherwise
        val bubbleCount = if (calmMode) 4 else 8

        repeat(bubbleCount) {
            val bubble = Bubble(
                id = random.nextInt(),
                x = mouthPos.value.x,
                y = mouthPos.value.y,
                // Size: 8dp to 20dp
                size = 8.dp.toPx(density) + random.nextFloat() * 12.dp.toPx(density),
                initialVelocityY = 10.dp.toPx(density) + random.nextFloat() * 12.dp.toPx(density),
                xDrift = random.nextFloat() * 100f,
                phaseShift = random.nextFloat() * 2f + 1f,
                startTime = startTime
            )
            activeBubbles.add(bubble)
            // The mouth stays open about 300 + 8 × 150 = 1500ms, or 900ms in calm mode.
            delay(150)
        }

        dragonMood.value = "IDLE"
    }
}
