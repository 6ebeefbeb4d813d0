package com.example.sophiaquest.utils

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import java.io.IOException

/**
 * The parent's phoneme recordings: one WAV file (WavIo's format) per key in app-private storage,
 * played at the voice volume.
 */
object PhonemeAudioStore {
    /**
     * Null until init has run; hasRecording answers false until then.
     */
    private var dir: File? = null
    private var voiceVolume = 1f

    /** Players are held until they finish, so none is collected in the middle of a clip. */
    private val playing = mutableSetOf<MediaPlayer>()

    fun init(context: Context) {
        dir = dirOf(context)
    }

    fun setVoiceVolume(v: Float) {
        voiceVolume = v
    }

    /** Same as [exists], for callers with no context; false until [init] has run. */
    fun hasRecording(key: String): Boolean = dir?.let { File(it, "$key.wav").exists() } ?: false

    fun exists(context: Context, key: String): Boolean = file(context, key).exists()

    /**
     * Only an IOException turns into false; any other exception reaches the caller.
     */
    fun save(context: Context, key: String, wavBytes: ByteArray): Boolean = try {
        val f = file(context, key)
        f.parentFile?.mkdirs()
        f.writeBytes(wavBytes)
        true
    } catch (e: IOException) {
        false
    }

    fun delete(context: Context, key: String) {
        file(context, key).delete()
    }

    /** [onDone] runs once, when playback ends or fails. */
    fun play(context: Context, key: String, onDone: (() -> Unit)? = null) {
        val mp = MediaPlayer()
        // Every way out of play ends here: completion, a playback error, or a failed setup step.
        fun finish() {
            playing.remove(mp)
            mp.release()
            onDone?.invoke()
        }
        try {
            mp.setDataSource(file(context, key).path)
            mp.setVolume(voiceVolume, voiceVolume)
            mp.setOnCompletionListener { finish() }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            mp.setOnErrorListener { _, _, _ -> finish(); true }
            mp.prepare()
            // Held only once prepare has succeeded; on an earlier failure, finish's remove finds
            // nothing to remove.
            playing += mp
            mp.start()
        } catch (e: Exception) {
            finish()
        }
    }

    private fun dirOf(context: Context) = File(context.filesDir, "phonemes")

    private fun file(context: Context, key: String) = File(dirOf(context), "$key.wav")
}
