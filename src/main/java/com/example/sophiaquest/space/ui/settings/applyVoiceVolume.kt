/*
 * Passes the voice volume unchanged to setVoiceVolume and returns its result.
 */
package com.example.sophiaquest.space.ui.settings

import com.example.sophiaquest.data.SophiaQuestRepository

internal suspend fun applyVoiceVolume(settings: SophiaQuestRepository, volume: Float) = settings.setVoiceVolume(volume)
