/*
 * Holds one status string for each activity, keyed by activity_id, and parses both columns into
 * enums.
 */
package com.example.sophiaquest.data.literacy

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pa_activity_state")
data class PaActivityStateEntity(
    @PrimaryKey
    @ColumnInfo(name = "activity_id")
    val activityId: String,

    @ColumnInfo(name = "status")
    val status: String
) {
    /**
     * Returns null for any id that is not an exact PaActivityId name.
     */
    val paActivityId: PaActivityId? get() {
        return try {
            PaActivityId.valueOf(activityId)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * An unknown or miscased status reads as LOCKED rather than throwing.
     */
    val paStatus: PaStatus get() {
        return try {
            PaStatus.valueOf(status)
        } catch (e: Exception) {
            PaStatus.LOCKED
        }
    }
}
