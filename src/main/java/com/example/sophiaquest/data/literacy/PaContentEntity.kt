/*
 * Stores one phonological awareness prompt: a word and emoji for an activity, with optional match,
 * distractor and hint fields. activityId is parsed into an enum when read. In the schema,
 * is_audio_only defaults to 0, so rows written without it read as false.
 */
package com.example.sophiaquest.data.literacy

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pa_content")
data class PaContentEntity(
    @PrimaryKey
    @ColumnInfo(name = "content_id")
    val contentId: String,

    @ColumnInfo(name = "activity_id")
    val activityId: String,

    @ColumnInfo(name = "target_sound")
    val targetSound: String,

    @ColumnInfo(name = "word_text")
    val wordText: String,

    @ColumnInfo(name = "image_emoji")
    val imageEmoji: String,

    @ColumnInfo(name = "correct_match_text")
    val correctMatchText: String? = null,

    @ColumnInfo(name = "correct_match_emoji")
    val correctMatchEmoji: String? = null,

    @ColumnInfo(name = "distractor_text")
    val distractorText: String? = null,

    @ColumnInfo(name = "distractor_emoji")
    val distractorEmoji: String? = null,

    @ColumnInfo(name = "phonics_hint")
    val phonicsHint: String? = null,

    @ColumnInfo(name = "is_audio_only", defaultValue = "0")
    val isAudioOnly: Boolean = false
) {
    /**
     * Returns null when activityId is not an exact PaActivityId name, so "rhyme" in lowercase
     * gives null.
     */
    val paActivityId: PaActivityId? get() {
        return try {
            PaActivityId.valueOf(activityId)
        } catch (e: Exception) {
            null
        }
    }
}
