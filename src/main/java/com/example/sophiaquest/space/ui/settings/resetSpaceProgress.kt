/*
 * Hands the space progress reset to the repository and returns its result.
 */
package com.example.sophiaquest.space.ui.settings

import com.example.sophiaquest.data.SophiaQuestRepository

internal suspend fun resetSpaceProgress(settings: SophiaQuestRepository) = settings.resetSpaceProgress()
