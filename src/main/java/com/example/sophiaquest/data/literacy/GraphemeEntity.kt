/*
 * Stores one grapheme of a sight word as a Room row, tied to its parent word through word_id.
 * Deleting the word cascades to its graphemes. The raw type string is parsed into an enum through
 * graphemeType.
 */
package com.example.sophiaquest.data.literacy

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "graphemes",
    foreignKeys = [
        ForeignKey(
            entity = SightWordEntity::class,
            parentColumns = ["word_id"],
            childColumns = ["word_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["word_id"])]
)
data class GraphemeEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "grapheme_id")
    val graphemeId: Int = 0,

    @ColumnInfo(name = "word_id")
    val wordId: String,

    @ColumnInfo(name = "order_index")
    val orderIndex: Int,

    @ColumnInfo(name = "text")
    val text: String,

    @ColumnInfo(name = "phoneme_sound")
    val phonemeSound: String,

    @ColumnInfo(name = "type")
    val type: String
) {
    /**
     * Any type string that is not an exact constant name, such as lowercase "heart", falls back to
     * REGULAR instead of throwing.
     */
    val graphemeType: GraphemeType get() {
        return try {
            GraphemeType.valueOf(type)
        } catch (e: Exception) {
            GraphemeType.REGULAR
        }
    }
}
