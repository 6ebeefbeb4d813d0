/*
 * Picks the active dragon matching the selected id, falling back to the first active one when the
 * id is missing, non-numeric or unmatched; returns null if none is active.
 */
package com.example.sophiaquest.data

internal class SophiaQuestRepositorySelectedActiveDragon {
    suspend operator fun invoke(dragons: List<DragonHatchProgress>, selectedIdStr: String?): DragonHatchProgress? {
        val activeDragons = dragons.filter { it.status == "ACTIVE" }
        val selectedId = selectedIdStr?.toLongOrNull()
        return if (selectedId != null) {
            activeDragons.find { it.id == selectedId } ?: activeDragons.firstOrNull()
        } else {
            activeDragons.firstOrNull()
        }
    }
}
