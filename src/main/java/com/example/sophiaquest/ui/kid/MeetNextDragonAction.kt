package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.utils.SoundSynth

internal class MeetNextDragonAction(
    private val repository: SophiaQuestRepository,
    private val view: View,
    private val activeDragonsState: State<List<DragonHatchProgress>>,
    private val activeDragonState: State<DragonHatchProgress?>,
    private val context: Context,
    private val ttsState: MutableState<TextToSpeech?>
) {
    suspend fun invoke() {
        // Finds the shown dragon by id; -1 when none is active or it is not in the list, and then
        // nothing happens.
        val currentIndex = readActiveDragons(activeDragonsState).indexOfFirst { it.id == readActiveDragon(activeDragonState)?.id }
        if (currentIndex != -1) {
            // Wraps to the first dragon after the last, e.g. index 2 of 3 goes to 0. Size is
            // non-zero here because an index was found.
            val nextIndex = (currentIndex + 1) % readActiveDragons(activeDragonsState).size
            // The list is read again on each access, so it may differ from the one the index was
            // found in.
            repository.selectActiveDragon(readActiveDragons(activeDragonsState)[nextIndex].id)
            SoundSynth.playChirp()
            view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
            speak(context, ttsState, "Meet ${readActiveDragons(activeDragonsState)[nextIndex].dragonName}!")
        }
    }
}
