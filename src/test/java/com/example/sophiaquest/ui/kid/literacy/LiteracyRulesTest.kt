/*
 * Tests the reading hub's recommendation rule and the phoneme pronouncer as plain functions, with
 * no screen involved.
 */
package com.example.sophiaquest.ui.kid.literacy

import com.example.sophiaquest.data.literacy.PaActivityId
import com.example.sophiaquest.data.literacy.PaActivityStateEntity
import com.example.sophiaquest.data.literacy.SightWordEntity
import com.example.sophiaquest.data.literacy.SightWordWithGraphemes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteracyRulesTest {

    private fun states(vararg s: Pair<String, String>) = s.map { PaActivityStateEntity(it.first, it.second) }

    @Test
    fun dueWordsWinThenTheActiveGameThenTheFirstUnmasteredThenRhyme() {
        val next = LiteracyHubViewModel.Companion::computeRecommendedNext
        val due = listOf(SightWordWithGraphemes(emptyList(), SightWordEntity("in", "Come in!", true, 0L, 1, 2.5f)))
        // One due word gives Practice(1), even with RHYME active.
        assertEquals(RecommendedNext.Practice(1), next(due, states("RHYME" to "ACTIVE")))
        // An active game outranks a locked earlier one.
        assertEquals(RecommendedNext.PlayGame(PaActivityId.BLENDING), next(emptyList(), states("RHYME" to "MASTERED", "SYLLABLE_CLAP" to "LOCKED", "BLENDING" to "ACTIVE")))
        // With nothing active, the first unmastered game is chosen, even when it is locked.
        assertEquals(RecommendedNext.PlayGame(PaActivityId.SYLLABLE_CLAP), next(emptyList(), states("RHYME" to "MASTERED", "SYLLABLE_CLAP" to "LOCKED")))
        // When every listed game is mastered, the result is RHYME.
        assertEquals(RecommendedNext.PlayGame(PaActivityId.RHYME), next(emptyList(), states("RHYME" to "MASTERED")))
    }

    @Test
    fun thePronouncerGivesASoundTokenOrAnAnchorSentence() {
        assertEquals("kuh", PhonemePronouncer.getSpokenPhoneme("c", "k"))
        // Surrounding spaces and case in the phoneme are ignored.
        assertEquals("shh", PhonemePronouncer.getSpokenPhoneme("sh", " SH "))
        assertEquals("Kite has the kuh sound.", PhonemePronouncer.getSpokenPhoneme("c", "k", isDetailed = true))
        assertEquals("qu makes the qu sound.", PhonemePronouncer.getSpokenPhoneme("qu", "qu", isDetailed = true))
        // A blank phoneme gives empty speech.
        assertEquals("", PhonemePronouncer.getSpokenPhoneme("e", " ", isDetailed = true))
    }
}
