package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInQuad
import androidx.compose.animation.core.EaseOutQuad
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.utils.SoundSynth
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Handles a tap on the treasure chest: cycles the active toy
// NONE -> BALL -> BUBBLES -> DRESS_UP -> NONE, opening or closing the chest as needed.
private fun tapChest(
    chestWobble: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    nookState: MutableState<NookState>,
    isFoodFlying: MutableState<Boolean>,
    lastInteractionTime: MutableState<Long>,
    activeToy: MutableState<String>,
    graduatedDragons: State<List<DragonHatchProgress>>,
    activePostcardDragon: MutableState<DragonHatchProgress?>,
    context: Context,
    tts: MutableState<TextToSpeech?>,
    chestOpen: MutableState<Boolean>,
    chestLidAngle: Animatable<Float, AnimationVector1D>,
    chestPos: MutableState<Offset>,
    density: Density,
    calmMode: Boolean,
    particles: SnapshotStateList<Particle>,
    phraseRandom: Random,
    ballPrimaryColor: MutableState<Color>,
    ballSecondaryColor: MutableState<Color>,
    isBallInFlight: MutableState<Boolean>,
    mascotPos: MutableState<Offset>,
    ballRestX: MutableState<Float>,
    ballRestY: MutableState<Float>,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    view: View,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>,
    dragonMood: MutableState<String>,
    mascotJumpTrigger: MutableState<Int>,
    activeBubbles: SnapshotStateList<Bubble>,
    mouthPos: State<Offset>
) {
    // Taps are dropped entirely while napping or while food is flying, so they neither reset the
    // idle timer nor wobble the chest.
    if (nookState.value == NookState.NAPPING || isFoodFlying.value) return

    val now = System.currentTimeMillis()
    // The idle timer is stamped before any branch, so a tap counts as interaction even when the
    // ball branch returns early.
    lastInteractionTime.value = now

    // The wobble plays on every accepted tap, including a tap during a ball bounce that changes
    // nothing else.
    triggerWobble(scope, chestWobble)

    if (activeToy.value == "NONE") {
        // State 1: Idle -> Open Chest, Spawn Ball
        if (graduatedDragons.value.isNotEmpty() && activePostcardDragon.value == null && kotlin.random.Random.nextInt(3) == 0) {
            // The postcard has a one-in-three chance, only while no postcard is showing; the
            // non-empty check keeps random() from throwing.
            activePostcardDragon.value = graduatedDragons.value.random()
            SoundSynth.playFanfare()
            speak(context, tts, "You got a postcard from a graduated dragon!")
        }

        // State is set before launching the coroutine, so a second tap during the lid animation
        // takes the BALL branch instead of opening again.
        nookState.value = NookState.TOY_ACTIVE
        activeToy.value = "BALL"
        chestOpen.value = true

        scope.launch {
            SoundSynth.playChime()
            // animateTo suspends, so the sparkles and ball come out only after the 400 ms lid
            // opening ends.
            chestLidAngle.animateTo(
                targetValue = -70f,
                animationSpec = tween(400, easing = EaseOutQuad)
            )

            // The chest position is read after the lid finishes, so a move during the animation is
            // picked up.
            val cx = chestPos.value.x
            val cy = chestPos.value.y

            emitParticles(calmMode, particles, ParticleType.SPARKLE, cx, cy - with(density) { 20.dp.toPx() }, count = 6)

            speakIntermittent(phraseRandom, context, tts, "BALL")

            playBallPopOut(
                scope,
                ballPrimaryColor,
                ballSecondaryColor,
                isBallInFlight,
                chestPos,
                mascotPos,
                density,
                ballRestX,
                ballRestY,
                ballX,
                ballY,
                calmMode,
                view,
                ballScaleY,
                ballScaleX,
                dragonMood,
                mascotJumpTrigger
            )
        }
    } else if (activeToy.value == "BALL") {
        // State 2: Ball is busy. Swap to Bubbles if not currently bouncing.
        if (isBallInFlight.value) return

        activeToy.value = "BUBBLES"
        speakIntermittent(phraseRandom, context, tts, "BUBBLES")
        blowBubbles(scope, calmMode, activeBubbles, dragonMood, mouthPos, density)
    } else if (activeToy.value == "BUBBLES") {
        // State 3: Bubbles -> Swap to Dress Up
        activeToy.value = "DRESS_UP"
        speakIntermittent(phraseRandom, context, tts, "DRESS_UP")
    } else {
        // State 4: Dress Up -> Close Chest, return to Idle
        activeToy.value = "NONE"
        // Any toy value other than NONE, BALL or BUBBLES also lands here and resets to idle.
        nookState.value = NookState.IDLE
        chestOpen.value = false

        scope.launch {
            SoundSynth.playPop()
            chestLidAngle.animateTo(
                targetValue = 0f,
                animationSpec = tween(300, easing = EaseInQuad)
            )
        }
    }
}
