package com.example.sophiaquest.ui.kid

import androidx.compose.runtime.DisposableEffectResult
import com.example.sophiaquest.utils.AppMusicManager
import java.util.Calendar

class EveningMusicDisposable(
    private val eveningMusicStartHour: Int
) : DisposableEffectResult {
    // The hour is read when the effect starts, as the music starts, so the tag stopped is the one
    // started even if the screen is left after the start hour or past 05:00.
    private val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    override fun dispose() {
        // Evening also wraps past midnight until 05:00. For example, with a start hour of 19, both
        // 22 and 3 count as evening.
        val isEvening = hour >= eveningMusicStartHour || hour < 5
        val tag = if (isEvening) "evening" else "quest"
        AppMusicManager.stopMusic(tag)
    }
}
