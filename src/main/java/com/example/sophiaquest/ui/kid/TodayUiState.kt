/*
 * Describes the today screen as loading or as a loaded snapshot of tasks and active dragon
 * progress.
 */
package com.example.sophiaquest.ui.kid

sealed interface TodayUiState {
    object Loading : TodayUiState
    /**
     * Equality and copy cover all ten fields.
     */
    data class Success(
        val tasks: List<TaskItem>,
        val activeDragonName: String,
        val activeDragonType: String,
        val earnedStars: Int,
        val requiredStars: Int,
        val isHatched: Boolean,
        val activeDragonId: Long,
        val showCelebration: Boolean,
        val activeDragonStage: String,
        val skyStarsCount: Int,
    ) : TodayUiState
}
