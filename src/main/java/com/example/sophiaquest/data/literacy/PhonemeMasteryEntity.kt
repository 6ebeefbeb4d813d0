/*
 * Holds one row per phoneme sound, with its status string and a count of consecutive correct
 * answers.
 */
package com.example.sophiaquest.data.literacy

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "phoneme_mastery")
data class PhonemeMasteryEntity(
    @PrimaryKey
    @ColumnInfo(name = "phoneme_sound")
    val phonemeSound: String,

    @ColumnInfo(name = "status")
    val status: String, // LOCKED, ACTIVE, MASTERED

    @ColumnInfo(name = "consecutive_correct_count", defaultValue = "0")
    val consecutiveCorrectCount: Int = 0
) {
    /**
     * Strings other than LOCKED, ACTIVE and MASTERED, including lowercase ones, parse as LOCKED.
     */
    val paStatus: PaStatus get() {
        return try {
            PaStatus.valueOf(status)
        } catch (e: Exception) {
            PaStatus.LOCKED
        }
    }
}
