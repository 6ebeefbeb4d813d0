package com.example.sophiaquest.ui.kid

import androidx.compose.runtime.DisposableEffectResult
import com.example.sophiaquest.utils.AppMusicManager
import java.util.Calendar

class EveningMusicDisposable(
    private val eveningMusicStartHour: Int
) : DisposableEffectResult {
    override fun dispose() {
        // The hour is read at dispose time, so a screen opened before the start hour can stop the
        // "evening" tag.
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Evening also wraps past midnight until 05:00. For example, with a start hour of 19, both
        // 22 and 3 count as evening.
        val isEvening = h >= eveningMusicStartHour || h < 5
        val tag = if (isEvening) "evening" else "quest"
        AppMusicManager.stopMusic(tag)
    }
}
