/*
 * Room loads every GraphemeEntity row whose wordId matches this sight word's wordId.
 */
package com.example.sophiaquest.data.literacy

import androidx.room.Embedded
import androidx.room.Relation

data class SightWordWithGraphemes(
    @Relation(parentColumn = "wordId", entityColumn = "wordId")
    val graphemes: List<GraphemeEntity>,
    @Embedded val sightWord: SightWordEntity
)
