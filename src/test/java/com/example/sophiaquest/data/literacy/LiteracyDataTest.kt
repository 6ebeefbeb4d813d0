/*
 * Tests the literacy data layer on an in-memory Room database: seeding words, graphemes and
 * phonemic-awareness activities, rescheduling reviews with SpacedRepetitionScheduler, removing
 * graphemes along with their word, and unlocking words through phoneme practice. Each test seeds
 * through LiteracyRepository first and then reads and changes rows through the DAO. A second seed
 * must leave progress already made in place.
 */
package com.example.sophiaquest.data.literacy

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.sophiaquest.data.SophiaQuestDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteracyDataTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, SophiaQuestDatabase::class.java).build()
    private val dao = db.literacyDao()
    private val repo = LiteracyRepository(dao)
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    @After
    fun close() = db.close()

    /**
     * Fails with a NullPointerException if the word is missing.
     */
    private suspend fun word(id: String) = dao.getWordWithGraphemes(id).first()!!

    @Test
    fun seedWritesWordsGraphemesAndActivitiesAndKeepsProgressOnTheNextStart() = runTest {
        repo.seedInitialDataIfNeeded()
        assertEquals(40, dao.getSightWordCount())
        val two = word("two").graphemes.sortedBy { it.orderIndex }
        assertEquals(listOf("t", "w", "o"), two.map { it.text })
        // "two" splits into a regular t, a silent w and a heart o, in orderIndex order.
        assertEquals(listOf(GraphemeType.REGULAR, GraphemeType.SILENT, GraphemeType.HEART), two.map { it.graphemeType })
        assertEquals(PaStatus.ACTIVE, dao.getPaActivityState("RHYME")!!.paStatus)
        assertEquals(15, dao.getPaContentForActivity("RHYME").size)
        // A second seed must keep this unlock rather than overwrite the row.
        dao.updateWordUnlockStatus("can", true)
        repo.seedInitialDataIfNeeded()
        assertTrue(word("can").sightWord.isUnlocked)
    }

    @Test
    fun aReviewReschedulesTheWordBySm2() = runTest {
        repo.seedInitialDataIfNeeded()
        val now = System.currentTimeMillis()
        val due = dao.getDueSightWords(now).first().map { it.sightWord }.first { it.wordId == "in" }
        // Grade 5 raises the easiness factor by 0.1 to 2.6, and the word's interval becomes 6
        // days, so the next review is now + 6 × 86,400,000 ms.
        val r = SpacedRepetitionScheduler.calculateNextReview(5, due.repetitionInterval, due.easinessFactor, now)
        dao.updateWordSchedule(due.wordId, r.repetitionInterval, r.nextReviewDate, r.easinessFactor)
        val after = word("in").sightWord
        assertEquals(6, after.repetitionInterval)
        assertEquals(2.6f, after.easinessFactor, 1e-6f)
        assertEquals(now + 6 * day, after.nextReviewDate)
        // Rescheduled into the future, the word is no longer due at now.
        assertTrue(dao.getDueSightWords(now).first().none { it.sightWord.wordId == "in" })
        // a grade under 3 starts over at one day; the factor grows the interval and never drops below 1.3
        assertEquals(SpacedRepetitionScheduler.ReviewResult(1, day, 2.6f), SpacedRepetitionScheduler.calculateNextReview(2, 16, 2.6f, 0))
        // 6 days × 1.3 = 7.8, which comes back as 8 days; grade 3 would lower the factor, but it
        // stays at its floor of 1.3.
        assertEquals(SpacedRepetitionScheduler.ReviewResult(8, 8 * day, 1.3f), SpacedRepetitionScheduler.calculateNextReview(3, 6, 1.3f, 0))
    }

    @Test
    fun graphemesAreRemovedWithTheirWord() = runTest {
        repo.seedInitialDataIfNeeded()
        dao.deleteAllSightWords()
        // A word re-inserted after all words were deleted has no graphemes, so deleting a word
        // also removed its graphemes.
        dao.insertSightWord(SightWordEntity("two", "I have two.", false, 0L, 0, 2.5f))
        assertTrue(word("two").graphemes.isEmpty())
    }

    @Test
    fun fourRightInARowMasterAPhonemeAndUnlockWordsOnceBlendingIsMastered() = runTest {
        repo.seedInitialDataIfNeeded()
        // The blending activity must be mastered before phoneme practice unlocks any word.
        dao.updatePaStatus("BLENDING", "MASTERED")
        // Four correct attempts in a row for each of k, a and n unlock "can".
        for (sound in listOf("k", "a", "n")) repeat(4) { repo.recordPhonemeAttempt(sound, true) }
        assertTrue(word("can").sightWord.isUnlocked)
        repeat(3) { repo.recordPhonemeAttempt("d", true) }
        // The wrong answer breaks the run, so three more right answers leave "d" one short; the
        // fourth unlocks "and".
        repo.recordPhonemeAttempt("d", false)
        repeat(3) { repo.recordPhonemeAttempt("d", true) }
        assertFalse(word("and").sightWord.isUnlocked)
        repo.recordPhonemeAttempt("d", true)
        assertTrue(word("and").sightWord.isUnlocked)
    }
}
