/*
 * Saves the sky sensor flag as the text "true" or "false" under the key disable_sky_sensor.
 */
package com.example.sophiaquest.space.ui.settings

import com.example.sophiaquest.data.SophiaQuestRepository

internal suspend fun applySkySensorSetting(settings: SophiaQuestRepository, disabled: Boolean) =
    settings.saveSetting("disable_sky_sensor", disabled.toString())
