package com.example.sophiaquest.data

/**
 * The selected id is honoured only when that dragon is ACTIVE. Otherwise the first active dragon
 * in list order is returned, or null if none are active.
 */
fun selectActiveHatchingDragon(
    dragons: List<DragonHatchProgress>,
    celebratedIdsStr: String,
    selectedIdStr: String?
): DragonHatchProgress? {
    // Parsed but not used in the selection below
    val celebratedIds =
        celebratedIdsStr.split(",").filter { it.isNotEmpty() }.mapNotNull { it.toLongOrNull() }.toSet()
    val activeDragons = dragons.filter { it.status == "ACTIVE" }

    val selectedId = selectedIdStr?.toLongOrNull()
    return activeDragons.find { it.id == selectedId }
        ?: activeDragons.firstOrNull()
}
