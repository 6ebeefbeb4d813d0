package com.example.sophiaquest.utils

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.example.sophiaquest.space.audio.ScriptKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

/**
 * The app's one speech voice over Android's TextToSpeech. Every line passes TtsSanitizer first,
 * and a refused line is logged and not spoken. Lines asked for before the engine is ready wait,
 * and are spoken once it is.
 */
class Narrator(private val context: Context) {

    /** INTERRUPT cuts off what is being said; ENQUEUE waits its turn behind it. */
    enum class Priority { INTERRUPT, ENQUEUE }

    private val speaking = MutableStateFlow(false)

    /** True from an utterance's start until it ends, is stopped or fails. */
    val isSpeaking: StateFlow<Boolean> = speaking.asStateFlow()

    private var ready = false
    private val waiting = mutableListOf<Pair<String, Int>>()
    private var volume = 1f
    private var nextId = 0

    // Declared last: a failing engine may report its init from inside the constructor.
    private val tts = TextToSpeech(context) { status -> onInit(status) }

    init {
        // Progress callbacks may arrive off the main thread, and a MutableStateFlow value may be
        // set from any thread.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) { speaking.value = true }
            override fun onDone(utteranceId: String?) { speaking.value = false }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { speaking.value = false }
            override fun onStop(utteranceId: String?, interrupted: Boolean) { speaking.value = false }
        })
    }

    private fun onInit(status: Int) {
        // On a failed init no language is set.
        if (status == TextToSpeech.SUCCESS) tts.language = Locale.getDefault()
        // Set for any status, so waiting lines are handed on whatever the result.
        ready = true
        // Waiting lines are spoken in the order asked, each with its own mode.
        waiting.forEach { (text, mode) -> say(text, mode) }
        waiting.clear()
    }

    fun speakText(text: String) = speakLine(text, Priority.INTERRUPT)

    fun speak(key: ScriptKey, priority: Priority = Priority.INTERRUPT) = speakLine(key.line, priority)

    private fun speakLine(text: String, priority: Priority) {
        val safeText = try {
            // The sanitized text, not the original, is what is spoken or queued.
            TtsSanitizer.sanitize(text)
        } catch (e: IllegalArgumentException) {
            DevLogger.log(context, "TTS_BLOCKED", "Blocked phrase: '$text'", e)
            return
        }
        val mode = if (priority == Priority.ENQUEUE) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH
        if (ready) {
            say(safeText, mode)
        } else {
            // An interrupting line drops what was waiting, as it would cut it off once spoken.
            if (mode == TextToSpeech.QUEUE_FLUSH) waiting.clear()
            waiting += safeText to mode
        }
    }

    private fun say(text: String, mode: Int) {
        // Volume is read when a line is spoken, so setVolume affects only later lines.
        val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume) }
        // An utterance id is what makes the engine report progress to the listener.
        tts.speak(text, mode, params, "narrator-${nextId++}")
    }

    fun setVolume(v: Float) {
        volume = v
    }

    fun setRate(r: Float) {
        // Applies to utterances started after this call.
        tts.setSpeechRate(r)
    }

    fun stop() {
        // Clearing the queue keeps lines asked for before init from being spoken after a stop.
        waiting.clear()
        tts.stop()
        speaking.value = false
    }

    fun shutdown() {
        waiting.clear()
        // The engine cannot be used after shutdown.
        tts.shutdown()
        speaking.value = false
    }
}
