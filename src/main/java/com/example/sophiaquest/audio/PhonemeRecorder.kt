package com.example.sophiaquest.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Records one spoken sound from the microphone on its own thread: it first hears the room for
 * `ambientMs`, then waits for a voice louder than the room, and keeps at most `maxSpeechMs` of it.
 * The callbacks run on the recording thread. A cancelled recording reports nothing.
 */
class PhonemeRecorder {
    @Volatile private var active: Thread? = null

    /**
     * Returns at once. [onFinished] gets 16-bit mono samples at [SAMPLE_RATE], or null when no
     * voice came within [SPEECH_WAIT_MS] or the microphone failed.
     */
    fun start(
        ambientMs: Int,
        maxSpeechMs: Int,
        onLevel: (Float) -> Unit,
        onSpeaking: () -> Unit,
        onFinished: (ShortArray?) -> Unit,
    ) {
        val t = Thread {
            val pcm = try {
                record(ambientMs, maxSpeechMs, onLevel, onSpeaking)
            } catch (e: Exception) {
                // Any exception while opening or reading the microphone ends as null, the same as
                // hearing no voice.
                null
            }
            // Only the thread still held in active reports. Clearing active before onFinished lets
            // the callback start a new recording without it being cleared afterwards.
            if (active === Thread.currentThread()) {
                active = null
                onFinished(pcm)
            }
        }
        // Replacing the active thread also stops an earlier recording.
        active = t
        t.start()
    }

    fun cancel() {
        active = null
    }

    private fun record(ambientMs: Int, maxSpeechMs: Int, onLevel: (Float) -> Unit, onSpeaking: () -> Unit): ShortArray? {
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, max(minBuffer, CHUNK * 2),
        )
        try {
            rec.startRecording()
            val buf = ShortArray(CHUNK)
            // The loudness (RMS) of the next 20 ms, or null once cancelled or the read fails.
            fun next(): Double? {
                if (active !== Thread.currentThread()) return null
                // A short read counts as a failure and ends the recording with null.
                if (rec.read(buf, 0, CHUNK, AudioRecord.READ_BLOCKING) < CHUNK) return null
                return sqrt(buf.sumOf { it.toDouble() * it } / CHUNK)
            }

            // For example, 500 ms gives 500 * 16000 / 1000 / 320 = 25 chunks. Anything under 20 ms
            // rounds to 0, so at least one chunk is heard.
            val ambientChunks = max(1, ambientMs * SAMPLE_RATE / 1000 / CHUNK)
            var ambient = 0.0
            repeat(ambientChunks) { ambient += next() ?: return null }
            // For example, a room averaging 200 gives 600, while a room averaging 100 gives 300,
            // which is raised to 500.
            val threshold = max(MIN_SPEECH_RMS, SPEECH_OVER_ROOM * ambient / ambientChunks)

            val out = ShortArray(maxSpeechMs * SAMPLE_RATE / 1000)
            var filled = -1 // -1 while waiting for the voice
            var waited = 0
            while (true) {
                val rms = next() ?: return null
                onLevel(min(1f, (rms / FULL_LEVEL_RMS).toFloat()))
                if (filled < 0) {
                    if (rms < threshold) {
                        // With 5000 ms that is 80,000 samples, or 250 quiet chunks.
                        if (++waited * CHUNK >= SPEECH_WAIT_MS * SAMPLE_RATE / 1000) return null
                        continue
                    }
                    onSpeaking()
                    filled = 0
                }
                // The chunk that crossed the threshold is kept. The last chunk is cut short so out
                // is never overrun.
                val n = min(CHUNK, out.size - filled)
                buf.copyInto(out, filled, 0, n)
                filled += n
                if (filled == out.size) return out
            }
        } finally {
            rec.release()
        }
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        /** How long the recorder waits for the voice after hearing the room. */
        private const val SPEECH_WAIT_MS = 5_000
        /**
         * 320 samples, which is 20 ms.
         */
        private const val CHUNK = SAMPLE_RATE / 50
        /** A voice counts when it is three times as loud as the room, and never below this. */
        private const val SPEECH_OVER_ROOM = 3.0
        private const val MIN_SPEECH_RMS = 500.0
        private const val FULL_LEVEL_RMS = 8_000.0
    }
}
