package com.example.sophiaquest.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    // Each tap launches a new coroutine; Animatable.animateTo cancels any animation already
    // running, so a repeated tap restarts the sequence from the current angle rather than stacking
    // wobbles.
    coroutineScope.launch {
        // The first swing gets 50 ms against 80 ms for the rest because it covers 12°, half the
        // 24° span of the next swing.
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
        // A spring with damping 0.5 overshoots 0° slightly before settling, adding a last small
        // swing after the tweens.
        wobbleRotation.animateTo(
            targetValue = 0f,
            animationSpec = spring(
                dampingRatio = 0.5f
            )
        )
    }
}

// Reads the current breathing scale from its animated state
private fun readBreathingScale(breathingScaleAnimDelegate: State<Float>): Float =
    breathingScaleAnimDelegate.value

// Reads the current wing flap angle from its animated state
private fun readWingFlapAngle(wingFlapAngleAnimDelegate: State<Float>): Float =
    wingFlapAngleAnimDelegate.value

// Reads the current tail wiggle angle from its animated state
private fun readTailWiggleAngle(tailWiggleAngleAnimDelegate: State<Float>): Float =
    tailWiggleAngleAnimDelegate.value

// Click handler: wobbles the mascot while not hatched, then forwards the click
private fun onDragonClick(
    isHatched: Boolean,
    onClick: () -> Unit,
    coroutineScope: CoroutineScope,
    wobbleRotation: Animatable<Float, AnimationVector1D>
) {
    // The wobble is skipped once hatched, but onClick still runs in both cases.
    if (!isHatched) {
        triggerWobble(coroutineScope, wobbleRotation)
    }
    // The click is forwarded right away without waiting for the wobble, since triggerWobble
    // returns once it has launched.
    onClick()
}
