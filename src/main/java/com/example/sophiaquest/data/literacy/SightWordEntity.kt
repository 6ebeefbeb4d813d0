package com.example.sophiaquest.data.literacy

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A sight word and its review schedule: nextReviewDate in epoch milliseconds, repetitionInterval
 * in days and the SM-2 easinessFactor.
 */
@Entity(tableName = "sight_words")
data class SightWordEntity(
    @PrimaryKey val wordId: String,
    val meaningContext: String,
    val isUnlocked: Boolean,
    val nextReviewDate: Long,
    val repetitionInterval: Int,
    val easinessFactor: Float
)
