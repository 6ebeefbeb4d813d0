package com.example.sophiaquest.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A space sticker or constellation the child has earned; type is "STICKER" or "CONSTELLATION".
 */
@Entity(tableName = "space_progress")
data class SpaceProgress(
    @PrimaryKey val id: String,
    val type: String
)
