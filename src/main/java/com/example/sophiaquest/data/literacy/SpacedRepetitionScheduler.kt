package com.example.sophiaquest.data.literacy

import kotlin.math.roundToInt

/**
 * SM-2 spaced repetition. A review graded 3 to 5 moves a word from 1 day to 6 days, then to the
 * last interval times the new easiness factor, which never drops below 1.3. A grade under 3
 * starts the word over at 1 day and keeps its easiness factor.
 */
object SpacedRepetitionScheduler {
    data class ReviewResult(val repetitionInterval: Int, val nextReviewDate: Long, val easinessFactor: Float)

    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    fun calculateNextReview(quality: Int, currentIntervalDays: Int, currentEasinessFactor: Float, currentTimeMillis: Long): ReviewResult {
        if (quality < 3) return ReviewResult(1, currentTimeMillis + DAY_MILLIS, currentEasinessFactor)
        // miss is the number of points below a perfect 5. Grade 5 adds 0.1 to ef, grade 4 leaves
        // it unchanged (0.1 − 1·0.10), and grade 3 lowers it by 0.14.
        val miss = 5 - quality
        val ef = (currentEasinessFactor + 0.1f - miss * (0.08f + miss * 0.02f)).coerceAtLeast(1.3f)
        val interval = when {
            currentIntervalDays < 1 -> 1
            currentIntervalDays == 1 -> 6
            else -> (currentIntervalDays * ef).roundToInt()
        }
        // An Int times a Long gives a Long, so long intervals do not overflow.
        return ReviewResult(interval, currentTimeMillis + interval * DAY_MILLIS, ef)
    }
}
