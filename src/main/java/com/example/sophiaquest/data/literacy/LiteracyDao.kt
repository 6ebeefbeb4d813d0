/*
 * Declares the Room queries for phoneme mastery, phonological awareness activity state and
 * content, and sight words with their graphemes. Writes are suspend functions, while the
 * sight-word lists and the activity-state list are Flows that re-emit whenever their tables
 * change. Statuses travel as plain strings, so callers pass enum names that the entities parse
 * back. Graphemes reference sight words by foreign key, so a word has to be inserted before its
 * graphemes.
 */
package com.example.sophiaquest.data.literacy

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface LiteracyDao {

    // --- Phoneme Mastery ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhonemeMastery(mastery: PhonemeMasteryEntity)

    /**
     * REPLACE overwrites any row with the same phoneme_sound, so reseeding resets
     * consecutiveCorrectCount to the value passed in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhonemeMasteries(masteries: List<PhonemeMasteryEntity>)

    @Query("UPDATE phoneme_mastery SET status = :newStatus WHERE phoneme_sound = :phonemeSound")
    suspend fun updatePhonemeStatus(phonemeSound: String, newStatus: String)

    @Query("SELECT * FROM phoneme_mastery")
    suspend fun getAllPhonemeMasteries(): List<PhonemeMasteryEntity>

    // --- Phonological Awareness ---

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPaActivityState(state: PaActivityStateEntity)

    /**
     * A plain insert aborts on a repeated content_id, so clearing with deleteAllPaContent first
     * avoids a conflict when reseeding.
     */
    @Insert
    suspend fun insertPaContent(content: PaContentEntity)

    @Insert
    suspend fun insertPaContents(contents: List<PaContentEntity>)

    @Query("SELECT * FROM pa_activity_state WHERE activity_id = :activityId LIMIT 1")
    suspend fun getPaActivityState(activityId: String): PaActivityStateEntity?

    @Query("SELECT * FROM pa_activity_state")
    fun getAllPaActivityStates(): Flow<List<PaActivityStateEntity>>

    @Query("UPDATE pa_activity_state SET status = :newStatus WHERE activity_id = :activityId")
    suspend fun updatePaStatus(activityId: String, newStatus: String)

    @Query("SELECT * FROM pa_content WHERE activity_id = :activityId")
    suspend fun getPaContentForActivity(activityId: String): List<PaContentEntity>

    @Query("DELETE FROM pa_content")
    suspend fun deleteAllPaContent()

    // --- Sight Words ---

    @Insert
    suspend fun insertSightWord(word: SightWordEntity)

    @Insert
    suspend fun insertGraphemes(graphemes: List<GraphemeEntity>)

    @Transaction
    @Query(
        """SELECT * FROM sight_words 
           WHERE is_unlocked = 1 
           ORDER BY retention_strength ASC"""
    )
    fun getAllUnlockedSightWords(): Flow<List<SightWordWithGraphemes>>

    /**
     * The newest spell_date comes first, and ties are ordered stumbled, struggled, then spelled.
     * Any other status gives NULL, which SQLite sorts first in ascending order.
     */
    @Transaction
    @Query("SELECT * FROM sight_words ORDER BY spell_date DESC, CASE mastery_status WHEN 'stumbled' THEN 0 WHEN 'struggled' THEN 1 WHEN 'spelled' THEN 2 END")
    fun getAllSightWordsWithGraphemes(): Flow<List<SightWordWithGraphemes>>

    /**
     * currentDate must use the same units as the next_review_date values written by
     * updateWordSchedule.
     */
    @Transaction
    @Query("SELECT * FROM sight_words WHERE is_unlocked = 1 AND next_review_date <= :currentDate")
    fun getDueSightWords(currentDate: Long): Flow<List<SightWordWithGraphemes>>

    @Transaction
    @Query("SELECT * FROM sight_words WHERE is_unlocked = 0")
    suspend fun getLockedSightWordsWithGraphemes(): List<SightWordWithGraphemes>

    /**
     * Emits null when the id is missing.
     */
    @Transaction
    @Query("SELECT * FROM sight_words WHERE word_id = :wordId LIMIT 1")
    fun getWordWithGraphemes(wordId: String): Flow<SightWordWithGraphemes?>

    @Query("DELETE FROM graphemes")
    suspend fun deleteAllGraphemes()

    @Query("UPDATE sight_words SET is_unlocked = :isUnlocked WHERE word_id = :wordId")
    suspend fun updateWordUnlockStatus(wordId: String, isUnlocked: Boolean)

    /**
     * The interval is written into retention_strength, so getAllUnlockedSightWords orders by the
     * latest schedule.
     */
    @Query("UPDATE sight_words SET retention_strength = :newInterval, next_review_date = :nextDate, easiness_factor = :newEf WHERE word_id = :wordId")
    suspend fun updateWordSchedule(wordId: String, newInterval: Int, nextDate: Long, newEf: Float)

    @Query("DELETE FROM sight_words")
    suspend fun deleteAllSightWords()

    @Query("SELECT COUNT(*) FROM sight_words WHERE word_text = 'come'")
    suspend fun hasComeWord(): Int

    @Query("SELECT COUNT(*) FROM sight_words")
    suspend fun getSightWordCount(): Int
}
