/*
 * Exposes the repository's dragons narrowed to those with status GRADUATED, refiltered on each
 * allDragons emission.
 */
package com.example.sophiaquest.ui.kid

import androidx.lifecycle.ViewModel
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.data.SophiaQuestRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DragonSkyViewModel(
    private val repository: SophiaQuestRepository,
) : ViewModel() {
    val graduatedDragons: Flow<List<DragonHatchProgress>> =
        repository.allDragons.map { dragons ->
            dragons.filter { it.status == "GRADUATED" }
        }
}
