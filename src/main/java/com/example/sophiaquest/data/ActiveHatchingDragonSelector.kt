package com.example.sophiaquest.data

/**
 * The selected id is honoured only when that dragon is ACTIVE. Otherwise the first active dragon
 * in list order is returned, or null if none are active. The celebrated ids play no part in the
 * choice.
 */
fun selectActiveHatchingDragon(
    dragons: List<DragonHatchProgress>,
    celebratedIdsStr: String,
    selectedIdStr: String?
): DragonHatchProgress? {
    val activeDragons = dragons.filter { it.status == "ACTIVE" }

    val selectedId = selectedIdStr?.toLongOrNull()
    return activeDragons.find { it.id == selectedId }
        ?: activeDragons.firstOrNull()
}
