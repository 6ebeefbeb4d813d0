package com.example.sophiaquest.ui.kid.literacy

import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import com.example.sophiaquest.AppData
import com.example.sophiaquest.MainActivity
import com.example.sophiaquest.ONBOARDED
import com.example.sophiaquest.WAIT
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.data.literacy.LiteracyRepository
import com.example.sophiaquest.data.literacy.PaStatus
import com.example.sophiaquest.screenshot
import com.example.sophiaquest.theme.DragonGreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ReadingTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppData(ONBOARDED)).around(compose)

    private val dao get() = SophiaQuestDatabase.getDatabase(ApplicationProvider.getApplicationContext()).literacyDao()
    /**
     * The !! fails the test at once if the word is not in the database.
     */
    private fun word(id: String) = runBlocking { dao.getWordWithGraphemes(id).first()!!.sightWord }

    /** Runs the app's clock in steps, as its screens wait on timed beats, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        compose.mainClock.autoAdvance = false
        val end = System.currentTimeMillis() + WAIT
        while (!done()) {
            // On timeout, the failure carries the whole semantics tree, to show which screen got
            // stuck.
            if (System.currentTimeMillis() > end) throw AssertionError(compose.onRoot().printToString(Int.MAX_VALUE))
            compose.mainClock.advanceTimeBy(500)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2) // the database answers on its own threads
        }
    }

    /**
     * Waits for exactly one match, since a second copy would make onNodeWithText fail.
     */
    private fun waitFor(matcher: SemanticsMatcher) = runUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().size == 1 }
    private fun tap(text: String) {
        // The button must be enabled, not just shown, because some beats show their button before
        // it accepts taps.
        waitFor(hasText(text) and isEnabled())
        compose.onNodeWithText(text).performClick()
    }

    /** From the kid hub to the reading hub, once the seeded words are listed. */
    private fun openReading() {
        tap("Reading")
        waitFor(hasText("in"))
    }

    /** Nothing due until tomorrow, of the three words or of [ids]. */
    private fun rescheduleAll(vararg ids: String = arrayOf("in", "it", "up")) = runBlocking {
        // 86,400,000 ms is 24 hours, so each word falls due only tomorrow.
        for (id in ids) dao.updateWordSchedule(id, 1, System.currentTimeMillis() + 86_400_000L, 2.5f)
    }

    /** Drags the first sound tile onto the next one until the word is whole. */
    private fun blend(vararg firstTiles: String) = firstTiles.forEach {
        waitFor(hasText(it))
        // A 400 px swipe to the right from the tile's centre carries it onto its neighbour.
        compose.onNodeWithText(it).performTouchInput { swipeRight(centerX, centerX + 400f) }
        compose.mainClock.advanceTimeBy(500) // the tiles slide together
    }

    @Test
    fun theHubShowsTheSeededWordsAndRecommendsTheNextStep() {
        openReading()
        compose.onNodeWithText("it").assertExists()
        compose.onNodeWithText("up").assertExists()
        compose.onNodeWithText("can").assertDoesNotExist() // still an egg
        waitFor(hasText("Practice 3 words ⭐")) // the three open words are due
        rescheduleAll("in", "it")
        // Only "up" is still due, so the label is singular.
        waitFor(hasText("Practice 1 word ⭐"))
        rescheduleAll()
        // With no word due, the hub falls back to a sound game.
        waitFor(hasText("Play a sound game 🎮"))
    }

    @Test
    fun meetingAWordRunsItsBeatsToTheEndAndReschedulesIt() {
        openReading()
        tap("in")
        waitFor(hasText("Come in!"))
        tap("Now you try! 👆") // after the sound-out and the heart reveal
        waitFor(hasText("Push the sounds together! 🧲"))
        blend("i")
        tap("Next ➡️")
        waitFor(hasText("Come in!")) // the meaning check, then back to the hub
        waitFor(hasText("Practice 2 words ⭐"))
        // After the first success the interval is 6, and easiness stays at its starting 2.5.
        assertEquals(6, word("in").repetitionInterval)
        assertEquals(2.5f, word("in").easinessFactor, 1e-5f)

        tap("it") // the next word starts fresh
        waitFor(hasText("What is it?"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun aHeartTileSoundedOutIsLitAndADraggedTileSlidesOnFromTheFinger() {
        runBlocking { dao.updateWordUnlockStatus("is", true) }
        openReading()
        tap("is")
        waitFor(hasText("It is fun."))
        val tile = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInWindow }
        // At xhdpi one dp is two pixels, so 16 px lands 8 dp into the tile. The R, G and B bytes
        // (shifts 0, 8 and 16) must each be within 4 of DragonGreen, and alpha is ignored.
        val green = DragonGreen.toArgb()
        val heartTileLit = { // 8 dp into the tile, beside its letter
            val px = tile("s").let { screenshot(compose.activity).getPixel(it.left.toInt() + 16, it.center.y.toInt()) }
            (0..16 step 8).all { abs((green shr it and 0xFF) - (px shr it and 0xFF)) <= 4 }
        }
        // The sound-out reaches the heart tile before the heart reveal marks it with its heart.
        runUntil { heartTileLit() || compose.onAllNodes(hasText("❤️")).fetchSemanticsNodes().isNotEmpty() }
        // The loop may also stop on the heart appearing, so the tile must already have been lit by
        // then.
        assertTrue(heartTileLit())

        tap("Skip to Play ⏭️")
        waitFor(hasText("Push the sounds together! 🧲"))
        val gap = tile("s").left - tile("i").left
        // 0.8 of the gap between left edges holds the tile short of its neighbour.
        compose.onNodeWithText("i").performTouchInput { down(center); moveBy(Offset(gap * 0.8f, 0f)) } // held on its way over
        compose.mainClock.advanceTimeByFrame()
        val held = tile("i").left
        compose.onNodeWithText("i").performTouchInput { up() } // past the threshold: the fuse slides on
        compose.mainClock.advanceTimeByFrame()
        // After release the tile may only move on from where the finger left it, never back.
        assertTrue("${tile("i").left} < $held", tile("i").left >= held)
    }

    @Test
    fun practiceTakesItsWordFromTheQueueWithNothingWatchingIt() {
        val practice = SightWordPracticeViewModel(dao) // as the practice screen builds it, before any screen collects it
        // The view model fills its queue by itself, so the first word's context beat arrives
        // without a screen.
        runUntil { practice.currentBeat.value == MeetTheWordBeat.CONTEXT }
        val first = practice.sessionQueue.value[0].sightWord.wordId
        practice.advanceBeat()
        assertEquals(MeetTheWordBeat.BLEND_SWIPE, practice.currentBeat.value) // a review word skips the sound-out
        repeat(2) { practice.advanceBeat() } // the meaning check, then done
        // The next word starts again at its context beat.
        assertEquals(1, practice.currentWordIndex.value)
        assertEquals(MeetTheWordBeat.CONTEXT, practice.currentBeat.value)
        // The schedule is written on the database's threads, after the beats have moved on.
        runUntil { word(first).repetitionInterval == 6 } // its schedule is written
    }

    @Test
    fun practiceRunsASessionWhereHelpBringsTheWordBackAndEndsOnItsDoneView() {
        openReading()
        tap("Practice 3 words ⭐")
        waitFor(hasText("Come in!"))
        tap("Help") // "in" is asked again after the other two
        // "in" comes back last, after "it" and "up".
        for ((meaning, tile) in listOf("What is it?" to "i", "Look up!" to "u", "Come in!" to "i")) {
            waitFor(hasText(meaning))
            waitFor(hasText("Push the sounds together! 🧲"))
            blend(tile)
            tap("Next ➡️")
        }
        tap("Back") // on the done view
        waitFor(hasText("up")) // the hub again
        // The last word's schedule is written only after the session ends.
        runUntil { word("in").easinessFactor < 2.5f } // the last word's schedule is written
        assertEquals(2.36f, word("in").easinessFactor, 1e-5f) // missed: a harder recall
        // Answered without help, "it" rises to 2.5 + 0.1 = 2.6, while "in" falls by 0.14 to 2.36.
        assertEquals(2.6f, word("it").easinessFactor, 1e-5f)
    }

    @Test
    fun theGamePlaysALevelToTheEndAndFinishingMastersItAndUnlocksWords() {
        openReading()
        waitFor(hasText("Practice 3 words ⭐"))
        rescheduleAll()
        val repository = LiteracyRepository(dao)
        runBlocking {
            // RHYME and INITIAL_SOUND mastered with BLENDING active makes blending the recommended
            // game.
            dao.updatePaStatus("RHYME", "MASTERED")
            dao.updatePaStatus("INITIAL_SOUND", "MASTERED")
            dao.updatePaStatus("BLENDING", "ACTIVE")
            // Four correct tries at each of k, a and n, the sounds of "can", let finishing the
            // game unlock it.
            for (sound in listOf("k", "a", "n")) repeat(4) { repository.recordPhonemeAttempt(sound, true) }
        }
        tap("Play a sound game 🎮")
        waitFor(hasText("c-a-t"))
        // Taken after the game opens, so the newest instance is the game's.
        val voice = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()) // the game's own narrator
        // The shadow is told its engine started, so the game's speech reaches lastSpokenText.
        voice.onInitListener.onInit(TextToSpeech.SUCCESS)

        tap("dog") // wrong: the hint, and the same level again
        runUntil { voice.lastSpokenText == "Blend /c/ /a/ /t/ together: cat!" }
        // Two drags join the three tiles c, a and t into one word.
        blend("c", "c")
        tap("cat")
        for (answer in listOf("sun", "pig")) tap(answer)
        tap("Go Back")

        waitFor(hasText("can")) // unlocked
        assertEquals(PaStatus.MASTERED, runBlocking { dao.getPaActivityState("BLENDING") }!!.paStatus)
        // Mastering BLENDING makes SEGMENTING_ELKONIN the active activity.
        assertEquals(PaStatus.ACTIVE, runBlocking { dao.getPaActivityState("SEGMENTING_ELKONIN") }!!.paStatus)
    }
}
