/*
 * Drives the phoneme audio code under Robolectric: PCM samples are packed into a WAV and read
 * back, saved, found, played and deleted through PhonemeAudioStore, and PhonemeRecorder is run
 * against the shadow microphone. The recording test takes its silent take first and only then
 * calls roomThenVoice, which scripts what the microphone returns. record() turns the recorder's
 * callbacks into a Take through a latch, so each take is read only once the recorder has reported
 * its result.
 */
package com.example.sophiaquest.audio

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.sophiaquest.ui.parent.PhonemeMedia
import com.example.sophiaquest.utils.PhonemeAudioStore
import com.example.sophiaquest.utils.WavIo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PhonemeRecordingTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aSavedRecordingIsFoundPlayedAndDeleted() {
        // The store is initialised before any lookup, so hasRecording answers from it.
        PhonemeAudioStore.init(context)
        val pcm = shortArrayOf(0, 900, -900, 3000)
        val wav = PhonemeMedia.buildWavBytes(pcm)
        val copy = File(context.cacheDir, "copy.wav").apply { writeBytes(wav) }
        // The round trip must give back the exact samples and the recorder's sample rate, so a WAV
        // built here matches what the recorder produces.
        assertArrayEquals(pcm, WavIo.read(copy)!!.pcm)
        assertEquals(PhonemeRecorder.SAMPLE_RATE, WavIo.read(copy)!!.sampleRate)

        assertFalse(PhonemeAudioStore.hasRecording("s"))
        assertTrue(PhonemeAudioStore.save(context, "s", wav))
        assertTrue(PhonemeAudioStore.hasRecording("s"))
        assertTrue(PhonemeAudioStore.exists(context, "s"))

        // Each shadow player reports a 50 ms clip with no preparation delay, so playback can
        // complete within the 100 ms idled below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(50, 0) }
        var done = false
        PhonemeAudioStore.play(context, "s") { done = true }
        // The completion callback runs later on the main looper, not inside play().
        assertFalse(done)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(done)

        PhonemeAudioStore.delete(context, "s")
        assertFalse(PhonemeAudioStore.exists(context, "s"))
        assertFalse(PhonemeAudioStore.hasRecording("s"))
    }

    /**
     * Holds one take's result: null pcm means nothing was kept, and heardSpeech records whether
     * the speech callback fired.
     */
    private class Take(val pcm: ShortArray?, val heardSpeech: Boolean)

    /**
     * Blocks for up to 10 s for the recorder's final callback; if it never comes, the assertTrue
     * fails rather than reading an unset take.
     */
    private fun record(): Take {
        val finished = CountDownLatch(1)
        var pcm: ShortArray? = null
        var heard = false
        PhonemeRecorder().start(200, 300, {}, { heard = true }) { pcm = it; finished.countDown() }
        assertTrue(finished.await(10, TimeUnit.SECONDS))
        return Take(pcm, heard)
    }

    @Test
    fun silenceFinishesWithNullAndAVoiceAboveTheRoomIsCaptured() {
        val quiet = record() // the shadow microphone hears silence
        assertNull(quiet.pcm)
        assertFalse(quiet.heardSpeech)

        roomThenVoice(6_400) // a soft room for 0.4 s, then a loud voice
        val voice = record()
        assertTrue(voice.heardSpeech)
        // A 300 ms take: the kept sample count is 300 ms worth at SAMPLE_RATE.
        assertEquals(300 * PhonemeRecorder.SAMPLE_RATE / 1000, voice.pcm!!.size)
        // Every kept sample is the voice level, so none of the room's samples were kept.
        assertTrue(voice.pcm!!.all { it == 8_000.toShort() })
    }
}

/** The shadow microphone hears a soft room (100) for [roomSamples] samples, then a loud voice (8000). */
internal fun roomThenVoice(roomSamples: Int) {
    // Counts samples across reads; each read fills its whole chunk with one level chosen from the
    // count before it, so the voice begins with the first read that starts at or after
    // roomSamples.
    var samples = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            audioData.fill(if (samples >= roomSamples) 8_000 else 100, offset, offset + size)
            samples += size
            return size
        }
    })
}
