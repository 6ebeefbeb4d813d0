/*
 * Hands the space AR alignment reset to the repository and returns its result.
 */
package com.example.sophiaquest.space.ui.settings

import com.example.sophiaquest.data.SophiaQuestRepository

internal suspend fun resetSpaceArAlignment(settings: SophiaQuestRepository) = settings.resetSpaceArAlignment()
