package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.sophiaquest.utils.SoundSynth

suspend fun runFlyByAnimation(
    flyByX: Animatable<Float, AnimationVector1D>,
    context: Context,
    tts: MutableState<TextToSpeech?>,
    parentWidth: MutableState<Float>,
    flyByY: MutableState<Float>,
    calmMode: Boolean,
    particles: SnapshotStateList<Particle>,
    isFlyByActive: MutableState<Boolean>,
) {
    // Starts 150 px left of the screen and ends 150 px past the right edge, so it enters and
    // leaves fully out of view.
    flyByX.snapTo(-150f)
    SoundSynth.playChirp()
    speak(
        context,
        tts,
        "Look up in the sky, Mira! A graduated dragon is flying by!",
    )
    flyByX.animateTo(
        targetValue = readParentWidth(parentWidth) + 150f,
        animationSpec = tween(4000, easing = EaseInOutSine),
    ) {
        // Sparkles are emitted only while the dragon is within the visible width, one per
        // animation frame.
        if (value > 0f && value < readParentWidth(parentWidth)) {
            emitParticles(
                calmMode,
                particles,
                ParticleType.SPARKLE,
                value,
                readFlyByY(flyByY),
                1,
            )
        }
    }
    // Reached only when the 4000 ms pass completes.
    setFlyByActive(isFlyByActive, false)
}
