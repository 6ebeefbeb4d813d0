/*
 * Exposes two read-only repository streams: the dragon the repository reports as hatching, and
 * every dragon whose status is ACTIVE.
 */
package com.example.sophiaquest.ui.kid

import androidx.lifecycle.ViewModel
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.data.SophiaQuestRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DragonNookViewModel(
    private val repository: SophiaQuestRepository,
) : ViewModel() {
    val activeDragon: Flow<DragonHatchProgress?> = repository.getActiveHatchingDragon()
    /**
     * Refilters on each allDragons emission and keeps the repository's order. It emits an empty
     * list when nothing matches.
     */
    val activeDragons: Flow<List<DragonHatchProgress>> =
        repository.allDragons.map { dragons -> dragons.filter { it.status == "ACTIVE" } }
}
