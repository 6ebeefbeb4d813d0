/*
 * Exposes literacy hub data from the DAO as StateFlows and derives what the child should do next.
 * Each DAO flow starts as an empty list and stays shared while collected, lingering five seconds
 * after the last collector leaves. The recommendation combines the due-word flow with the
 * activity-state flow through computeRecommendedNext.
 */
package com.example.sophiaquest.ui.kid.literacy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.sophiaquest.data.literacy.LiteracyDao
import com.example.sophiaquest.data.literacy.PaActivityId
import com.example.sophiaquest.data.literacy.PaActivityStateEntity
import com.example.sophiaquest.data.literacy.PaStatus
import com.example.sophiaquest.data.literacy.SightWordWithGraphemes
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class LiteracyHubViewModel(
    private val literacyDao: LiteracyDao,
    nowMillis: Long
) : ViewModel() {

    companion object {
        /**
         * Due words take priority. Two due words give Practice(dueCount = 2) whatever the activity
         * states are. With none due, the first ACTIVE activity is chosen, then the first one not
         * MASTERED, then RHYME.
         */
        fun computeRecommendedNext(
            due: List<SightWordWithGraphemes>,
            paStates: List<PaActivityStateEntity>
        ): RecommendedNext = when {
            due.isNotEmpty() -> RecommendedNext.Practice(dueCount = due.size)
            else -> {
                // Prefer the active activity, then the first one not yet mastered
                val active = paStates.firstOrNull { it.paStatus == PaStatus.ACTIVE }?.paActivityId
                    ?: paStates.firstOrNull { it.paStatus != PaStatus.MASTERED }?.paActivityId
                    ?: PaActivityId.RHYME
                RecommendedNext.PlayGame(activityId = active)
            }
        }
    }

    val unlockedWords = literacyDao.getAllUnlockedSightWords()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allWords = literacyDao.getAllSightWordsWithGraphemes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val paActivityStates = literacyDao.getAllPaActivityStates()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * The cutoff is the nowMillis passed at construction, so the due query keeps that same time
     * for the life of the view model.
     */
    private val dueWords = literacyDao.getDueSightWords(nowMillis)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Until the combined flow first emits, readers see PlayGame(RHYME). This matches the result
     * for empty inputs.
     */
    val recommendedNext: StateFlow<RecommendedNext> = combine(
        dueWords,
        paActivityStates
    ) { due, paStates ->
        computeRecommendedNext(due, paStates)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RecommendedNext.PlayGame(PaActivityId.RHYME))
}
