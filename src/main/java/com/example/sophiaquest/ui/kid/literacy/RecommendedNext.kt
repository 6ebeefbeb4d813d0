package com.example.sophiaquest.ui.kid.literacy

import com.example.sophiaquest.data.literacy.PaActivityId

/**
 * The recommended next step: practice the due items, or play a given activity.
 */
sealed interface RecommendedNext {
    /**
     * The count is carried as given; nothing here stops it from being zero or negative.
     */
    data class Practice(val dueCount: Int) : RecommendedNext
    /**
     * Being a sealed interface, a `when` over these two cases needs no else branch.
     */
    data class PlayGame(val activityId: PaActivityId) : RecommendedNext
}
