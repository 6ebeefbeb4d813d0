/*
 * Plays a dragon's graduation flight in Compose, then records the graduation and resets the
 * sprite. The caller's MutableStates carry the shared state: the step is set to 2 at the start,
 * and the running flag is cleared only after the flight ends. Each vertical move suspends until
 * done, while its matching horizontal move is launched in scope so both run together.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.EaseOutSine
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.utils.SoundSynth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun runGraduationFlightAnimation(
    scope: CoroutineScope,
    dragonScaleX: Animatable<Float, AnimationVector1D>,
    dragonScaleY: Animatable<Float, AnimationVector1D>,
    dragonOffsetX: Animatable<Float, AnimationVector1D>,
    dragonOffsetY: Animatable<Float, AnimationVector1D>,
    repository: SophiaQuestRepository,
    activeDragonId: Long,
    graduationStep: MutableState<Int>,
    isGraduationCeremonyRunning: MutableState<Boolean>,
) {
    graduationStep.value = 2
    SoundSynth.playFanfare()
    // Squash, then stretch, each taking 150 ms and run in turn; scale Y stays at 1.3 until the
    // reset at the end.
    dragonScaleY.animateTo(0.7f, tween(150))
    dragonScaleY.animateTo(1.3f, tween(150))
    dragonOffsetX.animateTo(-120f, tween(600, easing = EaseOutSine))
    // Launched so X sweeps to 120 during the 800 ms climb; both moves take the same time.
    scope.launch {
        dragonOffsetX.animateTo(120f, tween(800, easing = EaseInOutSine))
    }
    dragonOffsetY.animateTo(-180f, tween(800, easing = EaseInOutSine))
    scope.launch {
        dragonOffsetX.animateTo(-120f, tween(800, easing = EaseInOutSine))
    }
    dragonOffsetY.animateTo(0f, tween(800, easing = EaseInOutSine))
    scope.launch {
        dragonOffsetX.animateTo(0f, tween(1200))
    }
    dragonOffsetY.animateTo(-800f, tween(1200, easing = EaseInCubic))
    // Runs only once the final 1200 ms climb to -800 has finished.
    repository.graduateDragon(activeDragonId)
    isGraduationCeremonyRunning.value = false
    dragonOffsetX.snapTo(0f)
    dragonOffsetY.snapTo(0f)
    dragonScaleX.snapTo(1f)
    dragonScaleY.snapTo(1f)
}
