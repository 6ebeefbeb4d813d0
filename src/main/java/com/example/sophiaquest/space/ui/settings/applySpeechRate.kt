/*
 * Passes the speech rate unchanged to setSpeechRate and returns its result.
 */
package com.example.sophiaquest.space.ui.settings

import com.example.sophiaquest.data.SophiaQuestRepository

internal suspend fun applySpeechRate(settings: SophiaQuestRepository, rate: Float) = settings.setSpeechRate(rate)
