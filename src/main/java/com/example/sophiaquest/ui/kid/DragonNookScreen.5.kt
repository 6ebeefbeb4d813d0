package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOutQuad
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.KidDragonNook
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.ui.components.KidBottomNavigation
import com.example.sophiaquest.utils.SoundSynth
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Nap toggle that drives the dragon's wake and sleep animations, the state readers for the nook,
// and the bottom navigation content.

private fun toggleNap(
    coroutineScope: CoroutineScope,
    pillowWobble: Animatable<Float, AnimationVector1D>,
    isFoodFlying: MutableState<Boolean>,
    isBallInFlight: MutableState<Boolean>,
    lastInteractionTime: MutableState<Long>,
    nookState: MutableState<NookState>,
    view: View,
    dragonScaleY: Animatable<Float, AnimationVector1D>,
    dragonMood: MutableState<String>,
    dragonScaleX: Animatable<Float, AnimationVector1D>,
    phraseRandom: Random,
    context: Context,
    tts: MutableState<TextToSpeech>,
    dragonOffsetX: Animatable<Float, AnimationVector1D>,
    dragonOffsetY: Animatable<Float, AnimationVector1D>,
    dragonRotation: Animatable<Float, AnimationVector1D>,
    pillowPos: MutableState<Offset>,
    mascotPos: MutableState<Offset>,
    density: Density
) {
    // Does nothing while food or a ball is in flight, and leaves the interaction time untouched.
    if (isFoodFlying.value || isBallInFlight.value) return // Don't interrupt with nap

    // Stamped before the state check, so a tap in a state other than NAPPING or IDLE still counts
    // as an interaction even though nothing else happens.
    lastInteractionTime.value = System.currentTimeMillis()
    
    // During the whole wake sequence the state stays NAPPING. It only becomes IDLE at the end of
    // this coroutine.
    if (nookState.value == NookState.NAPPING) {
        // WAKE UP SEQUENCE
        // WAKE: TRANSITION SLEEP -> IDLE
        coroutineScope.launch {
            SoundSynth.stopLullaby()
        
            // STRETCH/YAWN
            dragonMood.value = "STRETCH"
            SoundSynth.playChirp() // Wake up sound
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        
            // Y-Axis Stretch (Vertical Stretch, Visual Look)
            launch { animateStretchX(dragonScaleX) }
            // The X stretch runs alongside, but this call suspends, so the settle below starts
            // only once Y reaches 1.2.
            dragonScaleY.animateTo(1.2f, animationSpec = tween(150)) // Stretch up high
        
            // Y-Axis Settle (Wiggle)
            launch { animateSettleX(dragonScaleX) }

            // SNAP BACK TO REGULAR SIZE
            dragonScaleY.animateTo(1.0f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
        
            dragonMood.value = "IDLE"

            speakIntermittent(phraseRandom, context, tts, "WAKE")
        
            // FALL DOWN ANIMATION (Launched in parallel)
            launch { animateOffsetX(dragonOffsetX) }
            // These child animations are not awaited. The state turns IDLE after the fixed delay
            // whether or not they have finished.
            launch { animateOffsetY(dragonOffsetY) }
            launch { animateRotationReset(dragonRotation) }
        
            // Wait before unlocking the controls
            kotlinx.coroutines.delay(1000)

            // UNLOCK CONTROLS
            nookState.value = NookState.IDLE
        }
    } else if (nookState.value == NookState.IDLE) {
        // SLEEP SEQUENCE
        nookState.value = NookState.NAPPING
        
        // NAP VOICE
        speakIntermittent(phraseRandom, context, tts, "NAP")
        
        // The pillow wobble starts at once, before the dragon begins moving.
        triggerWobble(coroutineScope, pillowWobble)

        coroutineScope.launch {
            // Relative position so the dragon travels to the pillow, not 0,0 of the screen
            val targetX = pillowPos.value.x - mascotPos.value.x
            
            // Target relative Y
            val targetY = (pillowPos.value.y - mascotPos.value.y) - 30.dp.toPx(density) // Hover slightly above pillow

            // MOVE DRAGON TO PILLOW & ROTATE IN PARALLEL (Launch so rotation doesn't block movement)
            launch { animatePillowToMascotX(dragonOffsetX, targetX) }
            // Example: pillow y 800 px, mascot y 500 px, density 2 gives 300 − 60 = 240 px.
            launch { animateOffsetYTo(dragonOffsetY, targetY) }
            launch { animateRotationSpin(dragonRotation) }
            
            // Wait roughly for arrival/spin start
            kotlinx.coroutines.delay(1000)

            // SNAP ROTATION VERTICAL & CURL UP
            // Animate to 360, then snap back to 0
            dragonRotation.animateTo(360f, animationSpec = tween(600, easing = EaseInOutQuad))
            // 360 and 0 degrees look the same, so the snap is invisible. Later rotations then
            // start from 0.
            dragonRotation.snapTo(0f)
            
            // Sleeping mood and the lullaby wait for the Y spring to settle, not for this X
            // animation.
            launch { animateScaleXSleep(dragonScaleX) } // Vertical Curl Up (scaleX)
            dragonScaleY.animateTo(0.8f, spring(dampingRatio = Spring.DampingRatioMediumBouncy)) // Curl down (visual drop)
            dragonMood.value = "SLEEPING"
            SoundSynth.startLullaby()
        }
    }
}
    private fun readActiveDragons(state: State<List<DragonHatchProgress>>): List<DragonHatchProgress> = state.value
    private fun readDragonEnabled(state: State<Boolean>): Boolean = state.value
    private fun readMoneyEnabled(state: State<Boolean>): Boolean = state.value
    private fun readSpaceEnabled(state: State<Boolean>): Boolean = state.value

@Composable
fun dragonNookBottomBar(
    onNavigate: (NavKey) -> Unit,
    context: Context,
    moneyEnabled: State<Boolean>,
    spaceEnabled: State<Boolean>,
    tts: MutableState<TextToSpeech>
) {
    // Reading the state values here ties this bar's recomposition to both toggles.
    val moneyEnabled = readMoneyEnabled(moneyEnabled)
    val spaceEnabled = readSpaceEnabled(spaceEnabled)
    
    // The dragon tab is always passed as enabled because it is the selected tab on this screen.
    KidBottomNavigation(
        selectedTab = KidDragonNook,
        dragonEnabled = true, // Always enabled
        moneyEnabled = moneyEnabled,
        spaceEnabled = spaceEnabled,
        onNavigate = onNavigate,
        onSpeak = { text -> speak(context, tts, text) }
    )
}
