/*
 * Flies one coin to its jar, then credits caller-owned jar totals and the coin count; the totals
 * change only after the progress animation finishes, bracketed by pop and chime sounds.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import com.example.sophiaquest.utils.SoundSynth

suspend fun runSundayCoinPop(
    calmMode: Boolean,
    progress: Animatable<Float, AnimationVector1D>,
    coin: CoinAnimState,
    spendAccumulated: MutableState<Double>,
    saveAccumulated: MutableState<Double>,
    giveAccumulated: MutableState<Double>,
    coinsCollected: MutableState<Int>
) {
    SoundSynth.playPop()
    if (calmMode) {
        // Calm mode skips the motion but still ends with progress at 1.
        progress.snapTo(1f)
    } else {
        progress.animateTo(
            1f,
            tween(700, easing = FastOutSlowInEasing)
        )
    }
    val splitJar = coin.splitTargetJar
    // Example: target SAVE with split GIVE adds 0.5 to save and 0.5 to give; a jar name outside
    // the three adds nothing.
    if (splitJar != null) {
        // A split coin puts half into each of its two jars
        when (coin.targetJar) {
            "GIVE" -> giveAccumulated.value += 0.5
            "SAVE" -> saveAccumulated.value += 0.5
            "SPEND" -> spendAccumulated.value += 0.5
        }
        when (splitJar) {
            "GIVE" -> giveAccumulated.value += 0.5
            "SAVE" -> saveAccumulated.value += 0.5
            "SPEND" -> spendAccumulated.value += 0.5
        }
    } else {
        when (coin.targetJar) {
            "SPEND" -> spendAccumulated.value += 1.0
            "SAVE" -> saveAccumulated.value += 1.0
            "GIVE" -> giveAccumulated.value += 1.0
        }
    }
    // Counted even when no jar name matched.
    coinsCollected.value += 1
    SoundSynth.playChime()
}
