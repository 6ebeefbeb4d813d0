package com.example.sophiaquest.ui.kid

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInQuad
import androidx.compose.animation.core.EaseOutQuad
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Animates the ball's bounce sequence, then resets the ball position and makes the dragon giggle.
private suspend fun bounceBall(
    calmMode: Boolean,
    haptic: View,
    scope: CoroutineScope,
    density: Density,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>,
    ballY: MutableState<Float>,
    ballX: MutableState<Float>,
    isBallInFlight: MutableState<Boolean>,
    dragonMood: MutableState<String>,
    mascotJumpTrigger: MutableState<Int>,
    restPos: Offset
) {
    // Calm mode gives a single, lower-energy bounce.
    val bounces = if (calmMode) 1 else 3
    var currentHeight = with(density) { 50.dp.toPx() }
    val anim = Animatable(0f)
    
    for (b in 0 until bounces) {
        // Apply jump scale compression
        ballScaleY.value = 0.75f
        ballScaleX.value = 1.25f
        haptic.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        SoundSynth.playRandomPop()
        
        // The squash is held for 80 ms before the ball lifts off.
        delay(80)
        ballScaleY.value = 1f
        ballScaleX.value = 1f
        
        anim.snapTo(0f)
        anim.animateTo(1f, tween(300, easing = EaseOutQuad)) {
            val yOffset = currentHeight * this.value
            // Screen y grows downward, so subtracting the offset lifts the ball above its rest
            // point.
            ballY.value = restPos.y - yOffset
        }
        anim.animateTo(0f, tween(250, easing = EaseInQuad)) {
            val yOffset = currentHeight * this.value
            ballY.value = restPos.y - yOffset
        }
        // Each bounce peaks at half the previous height, so the normal three bounces reach 50dp,
        // 25dp and 12.5dp.
        currentHeight *= 0.5f
    }
    
    // Drop back to exactly rest position
    ballScaleY.value = 1f
    ballScaleX.value = 1f
    ballX.value = restPos.x
    ballY.value = restPos.y
    isBallInFlight.value = false
    
    // Launched separately so this function returns without waiting for the 500 ms giggle before
    // the mood goes back to IDLE.
    scope.launch {
        dragonMood.value = "GIGGLE"
        mascotJumpTrigger.value += 1
        delay(500)
        dragonMood.value = "IDLE"
    }
}
