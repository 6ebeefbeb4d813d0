/*
 * Once per install flag, recomputes each active, unhatched dragon's earned stars as the sum of
 * stars awarded to it, holding the repository's star mutex throughout. Routine stars with no
 * owning dragon are first assigned to the selected dragon, and a saved setting makes later calls
 * return early.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.withLock

internal class SophiaQuestRepositoryRepairStarsTransaction(
    private val repository: SophiaQuestRepository
) {
    suspend operator fun invoke() {
        repository.starMutex.withLock {
            val reconciled = repository.getSettingValue("stars_reconciled_v8")
            if (reconciled == "true") return@withLock

            val allDragons = repository.dao.getAllDragonProgress().firstOrNull().orEmpty()
            // Returns without saving the flag, so the repair runs again on a later call once an
            // active dragon exists.
            if (allDragons.none { it.status == "ACTIVE" }) return@withLock

            repository.ensureDragonSelectedNoLock()
            val selectedIdStr = repository.getSettingValue(KEY_SELECTED_DRAGON)
            val selectedId = selectedIdStr?.toLongOrNull()

            if (selectedId != null) {
                repository.dao.attributeUnassignedRoutineStars(selectedId)
            }

            allDragons.forEach { dragon ->
                if (dragon.status == "ACTIVE" && !dragon.isHatched) {
                    val sumStars = repository.dao.sumStarsAwardedToDragon(dragon.id)
                    // Writes only when the stored count differs from the awarded sum, e.g. 5
                    // stored and 7 summed stores 7.
                    if (sumStars != dragon.earnedStars) {
                        repository.dao.updateDragonProgress(
                            dragon.copy(
                                earnedStars = sumStars
                            )
                        )
                    }
                }
            }
            repository.saveSetting("stars_reconciled_v8", "true")
        }
    }
}
