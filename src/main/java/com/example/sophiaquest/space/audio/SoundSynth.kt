package com.example.sophiaquest.space.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Procedural sound effects for the space game, synthesized on-device: WAV
 * files are written into the app's cache dir on first init and loaded once
 * into a SoundPool. After that, every play call is instant.
 *
 * All play calls share one volume scale. Spawned stream ids are tracked so a
 * volume change also applies to sounds that are still playing.
 */
object SoundSynth {

    private enum class Effect { POP, WHOOSH, SIZZLE, DRIFT, CHIME, FANFARE }

    private const val SAMPLE_RATE = 22050
    private const val SYNTH_VERSION = 2

    @Volatile
    private var pool: SoundPool? = null
    private val synthScope = CoroutineScope(Dispatchers.Default)
    private val soundIds = ConcurrentHashMap<Effect, Int>()

    /** Stream IDs currently/recently playing, so volume changes can adjust them. */
    private val activeStreams = ConcurrentHashMap.newKeySet<Int>()

    /** Global game-sound volume 0f..1f. Reapplied to active streams on change. */
    @Volatile
    var volumeScale: Float = 1f
        set(value) {
            field = value
            // Before init there are no streams to update; the new value still applies to later
            // plays.
            val p = pool ?: return
            for (id in activeStreams) {
                p.setVolume(id, value, value)
            }
        }

    private val readySamples = ConcurrentHashMap<Int, Boolean>()

    /**
     * Idempotent.
     */
    fun init(context: Context) {
        if (pool != null) return
        val newPool = SoundPool.Builder()
            .setMaxStreams(4)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // Status 0 means the sample loaded; play() ignores any id that never reaches this map.
        newPool.setOnLoadCompleteListener { _, id, status ->
            if (status == 0) readySamples[id] = true
        }
        // The pool is published before any sample is loaded, so play calls made early return
        // silently until their load completes.
        pool = newPool
        val cache = context.applicationContext.cacheDir
        Thread {
            try {
                val prefix = "synth_v${SYNTH_VERSION}_"
                // Drop synth wavs from old versions so updated effects are regenerated.
                cache.listFiles()?.forEach {
                    // Only files with the synth_ prefix are touched, and only those from another
                    // SYNTH_VERSION are deleted. Current files are kept and reused.
                    if (it.name.startsWith("synth_") && !it.name.startsWith(prefix)) it.delete()
                }
                for (effect in Effect.entries) {
                    val file = File(cache, "${prefix}${effect.name.lowercase()}.wav")
                    // A zero-length file from an interrupted write is regenerated instead of being
                    // loaded.
                    if (!file.exists() || file.length() == 0L) {
                        writeWav(file, render(effect))
                    }
                    // Each effect's load id is stored only after its file exists. An exception
                    // stops the loop, and the remaining effects stay unplayable.
                    soundIds[effect] = newPool.load(file.absolutePath, 1)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    fun playPop() = play(Effect.POP)
    fun playWhoosh() = play(Effect.WHOOSH)
    fun playSizzle() = play(Effect.SIZZLE)
    fun playDriftAway() = play(Effect.DRIFT)
    fun playChime() = play(Effect.CHIME)
    fun playFanfare() = play(Effect.FANFARE)

    private fun play(effect: Effect) {
        val vol = volumeScale
        // At near-zero volume nothing is played, so no stream slot is spent on an inaudible sound.
        if (vol <= 0.001f) return
        val p = pool ?: return
        val id = soundIds[effect] ?: return
        if (readySamples[id] != true) return
        // A return value of 0 means SoundPool could not start the stream, so it is not tracked.
        val streamId = p.play(id, vol, vol, 1, 0, 1f)
        if (streamId != 0) {
            activeStreams.add(streamId)
            // Forget the stream id after a while; SoundPool gives no end-of-stream callback.
            synthScope.launch {
                // 3 s is longer than the longest effect, which is 600 ms.
                delay(3_000L)
                activeStreams.remove(streamId)
            }
        }
    }

    // ── Sample generation ──────────────────────────────────────────────────

    private fun render(effect: Effect): ShortArray = when (effect) {
        Effect.POP -> renderPop()
        Effect.WHOOSH -> renderWhoosh()
        Effect.SIZZLE -> renderSizzle()
        Effect.DRIFT -> renderDrift()
        Effect.CHIME -> renderChime()
        Effect.FANFARE -> renderFanfare()
    }

    /** Short bright bubble-pop: downward pitched sine with fast fade. */
    private fun renderPop(): ShortArray {
        // 22050 × 0.06 = 1323 samples.
        val n = samples(60)
        val out = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toDouble() / SAMPLE_RATE
            val freq = 500.0 - (i.toDouble() / n) * 400.0
            val env = 1.0 - (i.toDouble() / n)
            // The peak is 16383, half of full 16-bit scale, so the sample always fits in a Short.
            out[i] = (sin(2 * PI * freq * t) * 16383.0 * env).toInt().toShort()
        }
        return out
    }

    /** Rising sine sweep mixed with noise, under a bell-shaped envelope. */
    private fun renderWhoosh(): ShortArray {
        val n = samples(260)
        val out = ShortArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            val pos = i.toDouble() / n
            // frequency rises quadratically; amplitude follows a sine-shaped bell
            val freq = 180.0 + 720.0 * pos * pos
            // Accumulating phase keeps the waveform continuous while the frequency changes from
            // sample to sample.
            phase += 2 * PI * freq / SAMPLE_RATE
            val noise = (Math.random() - 0.5) * 0.35
            val wind = sin(phase) * 0.65
            val env = sin(PI * pos)
            // The peak is (0.65 + 0.175) × 11000 ≈ 9075, well inside the Short range.
            out[i] = ((wind + noise) * 11000.0 * env).toInt().toShort()
        }
        return out
    }

    /** Falling tone with growing fizz noise. */
    private fun renderSizzle(): ShortArray {
        val n = samples(420)
        val out = ShortArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            val pos = i.toDouble() / n
            val freq = 600.0 - pos * 480.0
            phase += 2 * PI * freq / SAMPLE_RATE
            val fizz = (Math.random() - 0.5) * pos * 0.9
            val tone = sin(phase) * (1.0 - pos)
            val env = 1.0 - pos
            out[i] = ((tone + fizz) * 12000.0 * env).toInt().toShort()
        }
        return out
    }

    /** Soft descending drift. */
    private fun renderDrift(): ShortArray {
        val n = samples(500)
        val out = ShortArray(n)
        var phase = 0.0
        for (i in 0 until n) {
            val pos = i.toDouble() / n
            val freq = 880.0 - pos * 560.0
            phase += 2 * PI * freq / SAMPLE_RATE
            val env = (1.0 - pos) * (1.0 - pos)
            out[i] = (sin(phase) * 10000.0 * env).toInt().toShort()
        }
        return out
    }

    /** Bright four-note chime: C5-E5-G5-C6. */
    private fun renderChime(): ShortArray {
        val n = samples(320)
        val out = ShortArray(n)
        val notes = doubleArrayOf(523.25, 659.25, 783.99, 1046.5)
        for (i in 0 until n) {
            val pos = i.toDouble() / n
            // pos is always below 1, so segIdx stays within 0..3.
            val segIdx = (pos * notes.size).toInt()
            val freq = notes[segIdx]
            val t = i.toDouble() / SAMPLE_RATE
            val env = (1.0 - pos)
            out[i] = (sin(2 * PI * freq * t) * 12000.0 * env).toInt().toShort()
        }
        return out
    }

    /** Ta-da triumph: C5-G5-E5-C6 with a touch of vibrato on the last note. */
    private fun renderFanfare(): ShortArray {
        val n = samples(600)
        val out = ShortArray(n)
        for (i in 0 until n) {
            val t = i.toDouble() / SAMPLE_RATE
            // With n = 13230, n / 4 = 3307, so the last two samples (i = 13228 and 13229) give
            // noteIdx 4; the else branch keeps them on the final note.
            val noteIdx = i / (n / 4)
            val freq = when (noteIdx) {
                0 -> 523.25
                1 -> 783.99
                2 -> 659.25
                else -> 1046.5
            }
            val vibrato = if (noteIdx == 3) sin(2 * PI * 12 * t) * 8 else 0.0
            val env = 1.0 - i.toDouble() / n
            out[i] = (sin(2 * PI * (freq + vibrato) * t) * 12000.0 * env).toInt().toShort()
        }
        return out
    }

    /**
     * Truncates toward zero. For 260 ms, 22050 × 0.26 = 5733 samples.
     */
    private fun samples(durationMs: Int): Int = (SAMPLE_RATE * (durationMs / 1000.0)).toInt()

    private fun writeWav(file: File, pcm: ShortArray) {
        // DataOutputStream writes big-endian, so every WAV header field and sample goes through
        // writeLe16/writeLe32 to get the little-endian order the format requires.
        DataOutputStream(BufferedOutputStream(FileOutputStream(file))).use { out ->
            val dataBytes = pcm.size * 2
            out.writeBytes("RIFF")
            // The RIFF size counts everything after its own 8-byte header: 36 header bytes plus
            // the samples. For POP, 1323 samples give 2646 data bytes, so the field is 2682.
            writeLe32(out, 36 + dataBytes)
            out.writeBytes("WAVE")
            out.writeBytes("fmt ")
            writeLe32(out, 16)            // PCM chunk size
            writeLe16(out, 1)             // PCM format
            writeLe16(out, 1)             // channels
            writeLe32(out, SAMPLE_RATE)
            // Byte rate for mono 16-bit: 22050 × 2 = 44100 bytes per second.
            writeLe32(out, SAMPLE_RATE * 2)
            writeLe16(out, 2)             // block align
            writeLe16(out, 16)            // bits per sample
            out.writeBytes("data")
            writeLe32(out, dataBytes)
            // Masking keeps the two's-complement bit pattern, so -1 is written as 0xFFFF.
            for (s in pcm) writeLe16(out, s.toInt() and 0xFFFF)
        }
    }

    private fun writeLe32(o: DataOutputStream, v: Int) {
        o.write(v and 0xFF); o.write((v shr 8) and 0xFF)
        o.write((v shr 16) and 0xFF); o.write((v shr 24) and 0xFF)
    }

    private fun writeLe16(o: DataOutputStream, v: Int) {
        o.write(v and 0xFF); o.write((v shr 8) and 0xFF)
    }
}
