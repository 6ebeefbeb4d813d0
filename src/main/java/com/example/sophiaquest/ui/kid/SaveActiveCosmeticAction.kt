/*
 * When invoked, stores the given cosmetic type through the repository as the active_cosmetic
 * setting.
 */
package com.example.sophiaquest.ui.kid

import com.example.sophiaquest.data.SophiaQuestRepository

internal class SaveActiveCosmeticAction(
    private val repository: SophiaQuestRepository,
    private val type: String
) {
    suspend fun invoke() {
        repository.saveSetting("active_cosmetic", type)
    }
}
