/*
 * Turns taps on the toothbrushing screen into spoken prompts and a long press into finishing the
 * session. State is shared with the caller through MutableState holders. On a tap, isRunning picks
 * which phrase is spoken. A long press plays a fanfare, zeroes timeLeft, clears isRunning, sets
 * hasFinished, speaks praise and saves the task as completed for today. The hasFinished check
 * means a second long press does nothing until the caller resets that flag.
 */
package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.utils.AppMusicManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ToothbrushingTapHandler(
    private val context: Context,
    private val soundVolume: Float,
    private val coroutineScope: CoroutineScope,
    private val hasFinished: MutableState<Boolean>,
    private val timeLeft: MutableState<Int>,
    private val isRunning: MutableState<Boolean>,
    private val tts: MutableState<TextToSpeech?>,
    private val repository: SophiaQuestRepository,
    private val taskId: Long
) {
    suspend fun invoke(pointerInputScope: PointerInputScope) {
        pointerInputScope.detectTapGestures(
            onLongPress = {
                if (!hasFinished.value) {
                    // COMPLETED!
                    AppMusicManager.playFanfare(context, soundVolume)
                    timeLeft.value = 0
                    isRunning.value = false
                    hasFinished.value = true
                    speak(
                        context,
                        soundVolume,
                        tts.value,
                        "Super job! Your teeth are sparkling clean! A star is here for you!"
                    )
                    // Auto-mark task complete in background
                    coroutineScope.launch {
                        // This call is launched rather than awaited because onLongPress is not a
                        // suspend callback; the date comes from the repository's static helper.
                        repository.completeTask(
                            taskId,
                            SophiaQuestRepository.getCurrentDateString(),
                            true
                        )
                    }
                }
            },
            onTap = {
                speak(
                    context,
                    soundVolume,
                    tts.value,
                    if (isRunning.value) "Brushing teeth!" else "Ready? Press play to start brushing your teeth!"
                )
            }
        )
    }
}
