/*
 * Passes the sound effects flag unchanged to setSoundEffectsOn and returns its result.
 */
package com.example.sophiaquest.space.ui.settings

import com.example.sophiaquest.data.SophiaQuestRepository

internal suspend fun applySoundEffects(settings: SophiaQuestRepository, on: Boolean) = settings.setSoundEffectsOn(on)
