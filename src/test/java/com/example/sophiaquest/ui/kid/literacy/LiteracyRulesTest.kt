package com.example.sophiaquest.ui.kid.literacy

import android.content.Context
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.data.literacy.LiteracyRepository
import com.example.sophiaquest.data.literacy.PaActivityId
import com.example.sophiaquest.data.literacy.PaActivityStateEntity
import com.example.sophiaquest.data.literacy.SightWordEntity
import com.example.sophiaquest.data.literacy.SightWordWithGraphemes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiteracyRulesTest {

    private fun states(vararg s: Pair<String, String>) = s.map { PaActivityStateEntity(it.first, it.second) }

    @Test
    fun dueWordsWinThenTheActiveGameThenTheFirstUnmasteredThenRhyme() {
        val next = LiteracyHubViewModel.Companion::computeRecommendedNext
        val due = listOf(SightWordWithGraphemes(emptyList(), SightWordEntity("in", "Come in!", true, 0L, 1, 2.5f)))
        assertEquals(RecommendedNext.Practice(1), next(due, states("RHYME" to "ACTIVE")))
        assertEquals(RecommendedNext.PlayGame(PaActivityId.BLENDING), next(emptyList(), states("RHYME" to "MASTERED", "SYLLABLE_CLAP" to "LOCKED", "BLENDING" to "ACTIVE")))
        assertEquals(RecommendedNext.PlayGame(PaActivityId.SYLLABLE_CLAP), next(emptyList(), states("RHYME" to "MASTERED", "SYLLABLE_CLAP" to "LOCKED")))
        assertEquals(RecommendedNext.PlayGame(PaActivityId.RHYME), next(emptyList(), states("RHYME" to "MASTERED")))
    }

    @Test
    fun thePronouncerGivesASoundTokenOrAnAnchorSentence() {
        assertEquals("kuh", PhonemePronouncer.getSpokenPhoneme("c", "k"))
        assertEquals("shh", PhonemePronouncer.getSpokenPhoneme("sh", " SH "))
        assertEquals("Kite has the kuh sound.", PhonemePronouncer.getSpokenPhoneme("c", "k", isDetailed = true))
        assertEquals("qu makes the qu sound.", PhonemePronouncer.getSpokenPhoneme("qu", "qu", isDetailed = true))
        assertEquals("", PhonemePronouncer.getSpokenPhoneme("e", " ", isDetailed = true))
    }

    @Test
    fun aWordMissedInPracticeComesBackAndIsScheduledAsAHarderRecall() {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext<Context>(), SophiaQuestDatabase::class.java).build()
        val dao = db.literacyDao()
        runBlocking { LiteracyRepository(dao).seedInitialDataIfNeeded() }
        val vm = SightWordPracticeViewModel(dao)
        vm.viewModelScope.launch { vm.currentWord.collect {} }
        fun settle(until: () -> Boolean) {
            repeat(400) {
                shadowOf(Looper.getMainLooper()).idle()
                if (until()) return
                Thread.sleep(5)
            }
            throw AssertionError("never settled")
        }
        fun finishWord() = repeat(3) { vm.advanceBeat() } // a review word: context, blend, meaning, done

        settle { vm.currentBeat.value == MeetTheWordBeat.CONTEXT }
        assertEquals(listOf("in", "it", "up"), vm.sessionQueue.value.map { it.sightWord.wordId })
        vm.advanceBeat()
        vm.triggerHelp()
        vm.reQueueCurrentWord()
        assertEquals(listOf("in", "it", "up", "in"), vm.sessionQueue.value.map { it.sightWord.wordId })
        repeat(3) {
            settle { vm.currentBeat.value == MeetTheWordBeat.CONTEXT }
            finishWord()
        }
        settle { vm.isSessionComplete.value }

        fun word(id: String) = runBlocking { dao.getWordWithGraphemes(id).first()!!.sightWord }
        settle { word("in").repetitionInterval == 6 && word("it").repetitionInterval == 6 }
        assertEquals(2.36f, word("in").easinessFactor, 1e-5f)
        assertEquals(2.6f, word("it").easinessFactor, 1e-5f)
        assertTrue(word("in").nextReviewDate > System.currentTimeMillis())
        db.close()
    }
}
