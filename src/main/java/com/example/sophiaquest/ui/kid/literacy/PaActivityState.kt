package com.example.sophiaquest.ui.kid.literacy

import com.example.sophiaquest.data.literacy.PaActivityId

/**
 * Holds the complete UI state for the Phonological Awareness engine.
 */
data class PaActivityState(
    val activityId: PaActivityId = PaActivityId.RHYME,
    val currentLevelIndex: Int = 0,
    val levels: List<PaLevel> = emptyList(),
    val isComplete: Boolean = false,
    val isWaitingForInput: Boolean = false,
    val isNarrating: Boolean = false,
    val showTextReveal: Boolean = false
)
