/*
 * Checks Narrator against Robolectric's TextToSpeech shadow. Lines asked for before the engine
 * initializes are held and then replayed on a successful init. An interrupting line flushes the
 * queue, an enqueued one adds to it, and isSpeaking follows utterance progress on the main looper.
 * The file also checks that a refused line is dropped while every ScriptKey line is spoken.
 */
package com.example.sophiaquest.utils

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.example.sophiaquest.space.audio.ScriptKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NarratorTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val narrator = Narrator(context)
    /**
     * Must come after the narrator field, because the shadow fetched belongs to the last
     * TextToSpeech created, which is the one Narrator builds.
     */
    private val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Test
    fun linesWaitForTheEngineThenInterruptOrQueueAndSpeakingFollowsProgress() {
        // screens speak on entry, before the engine is ready: an interrupting line drops what waited
        narrator.speakText("Hello there!")
        narrator.speak(ScriptKey.DAYNIGHT_SUNRISE)
        narrator.speak(ScriptKey.DAYNIGHT_DONE, Narrator.Priority.ENQUEUE)
        assertTrue(engine.spokenTextList.isEmpty())
        // Calling the init listener by hand makes the engine ready and releases the held lines.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf(ScriptKey.DAYNIGHT_SUNRISE.line, ScriptKey.DAYNIGHT_DONE.line), engine.spokenTextList)
        assertEquals(TextToSpeech.QUEUE_ADD, engine.queueMode)
        narrator.speakText("Look at the Moon!")
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.queueMode)

        assertFalse(narrator.isSpeaking.value)
        val looper = shadowOf(Looper.getMainLooper())
        // Progress callbacks are posted to the main looper, so running one task starts the first
        // utterance.
        looper.runOneTask() // the first utterance starts
        assertTrue(narrator.isSpeaking.value)
        looper.idle() // all of them are done
        assertFalse(narrator.isSpeaking.value)
    }

    @Test
    fun aRefusedLineIsNotSpokenAndEverySpaceLinePasses() {
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        narrator.speakText("You must brush now")
        // A refused line reaches the engine as nothing, and speakText does not throw for it.
        assertTrue(engine.spokenTextList.isEmpty())
        for (key in ScriptKey.entries) narrator.speak(key)
        assertEquals(ScriptKey.entries.map { it.line }, engine.spokenTextList)
    }
}
