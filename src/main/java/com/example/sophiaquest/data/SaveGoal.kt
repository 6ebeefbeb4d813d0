/*
 * Room row for a savings target in cents. The DAO's active-goal query returns at most one row with
 * isActive set, even if several rows are active.
 */
package com.example.sophiaquest.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "save_goals")
data class SaveGoal(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val imageRef: String,
    val targetCents: Int,
    val createdTimestamp: Long = System.currentTimeMillis(),
    val achievedTimestamp: Long? = null,
    val isActive: Boolean = true
)
