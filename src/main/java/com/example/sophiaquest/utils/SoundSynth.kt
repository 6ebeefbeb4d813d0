/*
 * Synthesizes short sound effects and a looping lullaby as 16-bit mono PCM and plays them through
 * AudioTrack. Each effect method fills a ShortArray sample by sample from a time t = i /
 * SAMPLE_RATE, a frequency rule and a decaying envelope, then hands it to playPcm. playPcm scales
 * the samples by volumeScale and plays them on a new thread, so effects can overlap. The lullaby
 * runs on its own thread, steered by the shared isLullabyPlaying flag and the lullabyThread
 * reference that startLullaby and stopLullaby set.
 */
package com.example.sophiaquest.utils

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin
import kotlin.ranges.coerceIn

object SoundSynth {

    /**
     * Global sound volume scale applied to all synthesized PCM before playback.
     */
    @Volatile
    var volumeScale: Float = 1f

    /**
     * Every buffer is generated and played at this rate, so d ms yields d × 22.05 samples, e.g. 60
     * ms gives about 1323.
     */
    private const val SAMPLE_RATE = 22050

    @Volatile
    private var isLullabyPlaying = false

    @Volatile
    private var lullabyThread: Thread? = null

    fun playPop() {
        val durationMs = 60
        val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
        val pcm = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            val freq = 500.0 - (i.toDouble() / numSamples) * 400.0 // 500Hz -> 100Hz
            val wave = sin(2.0 * PI * freq * t)
            // attack falls linearly from 1 at the first sample to near 0 at the last, and with a
            // 16383 peak the product stays inside Short range before the cast.
            val attack = 1.0 - (i.toDouble() / numSamples)
            pcm[i] = (wave * 16383.0 * attack).toInt().toShort()
        }
        playPcm(pcm)
    }

    fun playChime() {
        val durationMs = 320
        val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
        val pcm = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            // q splits the buffer into four runs of numSamples / 4 samples; 320 ms gives about
            // 7056 samples in runs of 1764, so q goes 0..3 with one rising pitch per run.
            val q = i / (numSamples / 4)
            val freq = when (q) {
                0 -> 523.25
                1 -> 659.25
                2 -> 783.99
                else -> 1046.50
            }
            val wave = sin(2.0 * PI * freq * t)
            val attack = 1.0 - (i.toDouble() / numSamples)
            pcm[i] = (wave * 12000.0 * attack).toInt().toShort()
        }
        playPcm(pcm)
    }

    fun playFanfare() {
        val durationMs = 600
        val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
        val pcm = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            val q = i / (numSamples / 4)
            val baseFreq = when (q) {
                0 -> 523.25
                1 -> 783.99
                2 -> 659.25
                else -> 1046.50
            }
            // Only the last quarter gets a 12 Hz, ±8 Hz wobble on its pitch; the other quarters
            // keep their fixed base frequency.
            val freq = if (q == 3) baseFreq + sin(2.0 * PI * 12.0 * t) * 8.0 else baseFreq
            val wave = sin(2.0 * PI * freq * t)
            val attack = 1.0 - (i.toDouble() / numSamples)
            pcm[i] = (wave * 12000.0 * attack).toInt().toShort()
        }
        playPcm(pcm)
    }

    fun playTransition() {
        val durationMs = 200
        val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
        val pcm = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            val freq = if (i < numSamples / 2) 1318.51 else 1760.0
            val wave = sin(2.0 * PI * freq * t)
            val attack = 1.0 - (i.toDouble() / numSamples)
            pcm[i] = (wave * 10000.0 * attack).toInt().toShort()
        }
        playPcm(pcm)
    }

    fun playSpend() {
        val durationMs = 300
        val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
        val pcm = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            // Uses the same four-run split as playChime but with falling pitches; about 6615
            // samples give runs of 1653, so the few samples past 4 × 1653 also fall into the else
            // pitch.
            val q = i / (numSamples / 4)
            val freq = when (q) {
                0 -> 783.99
                1 -> 659.25
                2 -> 523.25
                else -> 392.00
            }
            val wave = sin(2.0 * PI * freq * t)
            val attack = 1.0 - (i.toDouble() / numSamples)
            pcm[i] = (wave * 11000.0 * attack).toInt().toShort()
        }
        playPcm(pcm)
    }

    fun playChomp() {
        val durationMs = 180
        val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
        val pcm = ShortArray(numSamples)
        val random = Random()
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            val progress = i.toDouble() / numSamples
            val freq = 150.0 - 100.0 * progress // pitch drop for jaw snap
            val wave = sin(2.0 * PI * freq * t)
            // Noise is mixed in only during the first 60% of the sound, fading from full to zero
            // by that point, after which only the tone falling from 150 Hz to 50 Hz remains.
            val noise = if (progress < 0.6) (random.nextDouble() * 2.0 - 1.0) * (1.0 - progress / 0.6) else 0.0
            val mix = 0.7 * wave + 0.3 * noise
            val envelope = 1.0 - progress
            // The mix stays within -1..1, and coerceIn clamps the product to Short range before
            // the cast.
            pcm[i] = (mix * 14000.0 * envelope).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        playPcm(pcm)
    }
    fun playWhoosh() {
        playPop() // Placeholder fallback
    }

    fun playDriftAway() {
        playPop()
    }

    fun playSizzle() {
        playPop()
    }

    fun playRandomPop() {
        val baseFreq = 600.0
        // Math.random() * 4 - 2 lies in [-2, 2), so both ends of the sweep are scaled by the same
        // factor between 1.059463^-2 and 1.059463^2, giving each call a different pitch.
        val pitchFactor = Math.pow(1.059463, (Math.random() * 4.0 - 2.0))
        val f1 = baseFreq * pitchFactor
        val f2 = 150.0 * pitchFactor
        val durationMs = 50
        val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
        val pcm = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            val progress = i.toDouble() / numSamples
            val freq = f1 - (f1 - f2) * progress
            val square = if (sin(2.0 * PI * freq * t) > 0) 1.0 else -1.0
            val envelope = 1.0 - progress
            pcm[i] = (8000.0 * square * envelope).toInt().toShort()
        }
        playPcm(pcm)
    }

    fun playChirp() {
        val durationMs = 150
        val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
        val pcm = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            val progress = i.toDouble() / numSamples
            val freq = if (progress < 0.4) 1318.51 else 1567.98
            val wave = sin(2.0 * PI * freq * t)
            val envelope = 1.0 - progress
            pcm[i] = (wave * 10000.0 * envelope).toInt().toShort()
        }
        playPcm(pcm)
    }

    /**
     * Gently play a soft lullaby loop on the background.
     */
    fun startLullaby() {
        // Check-then-set is not atomic, so two concurrent callers could both start a loop thread;
        // only the one stored in lullabyThread keeps looping.
        if (isLullabyPlaying) return
        isLullabyPlaying = true
        // Each pass builds an 800 ms note of 17640 samples, plays it on this thread and then waits
        // 100 ms, so notes start about 900 ms apart and alternate between the two pitches.
        lullabyThread = Thread {
            var noteIdx = 0
            val notes = listOf(329.63, 392.00) // E4, G4 alternate
            // A thread that is no longer lullabyThread stops, so a stop and a quick restart within
            // its note leave one lullaby playing.
            while (isLullabyPlaying && lullabyThread === Thread.currentThread()) {
                val freq = notes[noteIdx]
                noteIdx = (noteIdx + 1) % notes.size
                val durMs = 800
                val numSamp = (durMs / 1000.0 * SAMPLE_RATE).toInt()
                val pcm = ShortArray(numSamp)
                for (i in 0 until numSamp) {
                    val prog = i.toDouble() / numSamp
                    val t = i.toDouble() / SAMPLE_RATE
                    val wave = kotlin.math.asin(sin(2.0 * PI * freq * t)) * (2.0 / PI) // triangle wave
                    // Rises linearly over the first 10% of the note, then falls to 0 at its end;
                    // at prog 0.55 it is 1 - 0.45 / 0.9 = 0.5.
                    val env = if (prog < 0.1) prog / 0.1 else 1.0 - (prog - 0.1) / 0.9
                    pcm[i] = (3000.0 * wave * env).toInt().toShort()
                }
                // Apply sound settings volume scale before playing PCM
                val scale = volumeScale
                val scaledPcm = ShortArray(pcm.size) { idx ->
                    (pcm[idx] * scale).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
                // Play scaled PCM directly on this thread
                try {
                    val track = AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        scaledPcm.size * 2,
                        AudioTrack.MODE_STATIC
                    )
                    track.write(scaledPcm, 0, scaledPcm.size)
                    track.play()
                    // For 17640 samples this is 1000 × 17640 / 22050 = 800 ms, which keeps the
                    // track alive until the note ends before it is stopped and released.
                    val playDur = 1000L * scaledPcm.size / SAMPLE_RATE
                    // An interrupt from stopLullaby ends this sleep early, and the track is still
                    // stopped and released.
                    try {
                        Thread.sleep(playDur)
                    } catch (e: InterruptedException) {
                        // thread stopped
                    }
                    track.stop()
                    track.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    // Soft gap between lullaby notes
                    Thread.sleep(100)
                } catch (e: Exception) {
                    // thread stopped
                }
            }
        }
        lullabyThread?.start()
    }

    fun stopLullaby() {
        isLullabyPlaying = false
        // Clearing the flag ends the loop at its next check, the interrupt cuts short a pending
        // sleep, and nulling lullabyThread makes the old thread fail its identity check even if a
        // new start sets the flag again.
        lullabyThread?.interrupt()
        lullabyThread = null
    }

    fun playMusicNote(freq: Double, durationMs: Int) {
        val numSamples = (durationMs / 1000.0 * SAMPLE_RATE).toInt()
        val pcm = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            val wave = if (sin(2.0 * PI * freq * t) > 0) 1.0 else -1.0 // Square wave
            // A square wave at ±4000 that decays by only 20% over the note; a durationMs of 0
            // gives an empty buffer, and a negative one makes ShortArray throw.
            val env = 1.0 - (i.toDouble() / numSamples) * 0.2 // Slight decay
            pcm[i] = (4000.0 * wave * env).toInt().toShort()
        }
        playPcm(pcm)
    }

    private fun playPcm(pcm: ShortArray) {
        // Apply sound settings volume scale before playing PCM
        val scale = volumeScale
        // Scaling runs on the calling thread with volumeScale read once, so later changes don't
        // reach a sound already started; coerceIn clamps samples that a scale above 1 would push
        // past Short range.
        val scaledPcm = ShortArray(pcm.size) { i ->
            (pcm[i] * scale).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }

        // Each call gets its own thread and static AudioTrack, so sounds can overlap; the extra 50
        // ms of sleep lets playback end before stop and release, and any failure is only printed.
        Thread {
            try {
                val track = AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    scaledPcm.size * 2,
                    AudioTrack.MODE_STATIC
                )
                track.write(scaledPcm, 0, scaledPcm.size)
                track.play()
                val durationMs = 1000L * scaledPcm.size / SAMPLE_RATE
                Thread.sleep(durationMs + 50)
                track.stop()
                track.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
