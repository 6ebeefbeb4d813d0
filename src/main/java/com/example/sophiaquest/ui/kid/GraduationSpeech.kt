package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState

/**
 * Speaks the step-1 graduation line only while the ceremony runs; the state values are read once
 * per call, so later changes need another call.
 */
private fun graduationSpeech(
    dragonName: String,
    isGraduationCeremonyRunning: MutableState<Boolean>,
    graduationStep: MutableState<Int>,
    context: Context,
    tts: MutableState<TextToSpeech?>
) {
    // Any other step, or a stopped ceremony, makes this a no-op.
    if (isGraduationCeremonyRunning.value && graduationStep.value == 1) {
        speak(
            context,
            tts,
            "Look how big $dragonName grew! " +
                    "All your taking-care-of-yourself helped $dragonName learn to fly. " +
                    "Today $dragonName joins the Dragon Sky — want to watch the first big flight?"
        )
    }
}
