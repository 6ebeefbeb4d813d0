/*
 * Passes the home city name, latitude and longitude unchanged to setHomeCity, suspending until it
 * returns.
 */
package com.example.sophiaquest.space.ui.settings

import com.example.sophiaquest.data.SophiaQuestRepository

internal suspend fun applyHomeCity(settings: SophiaQuestRepository, name: String, lat: Float, lon: Float) = settings.setHomeCity(name, lat, lon)
