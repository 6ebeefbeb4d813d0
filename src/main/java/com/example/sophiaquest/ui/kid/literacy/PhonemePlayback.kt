/*
 * Turns a phoneme key into sound, using a recording from PhonemeAudioStore when one exists and
 * text from PhonemePronouncer spoken by the Narrator otherwise. In detailed mode the narrator
 * first speaks an explanatory sentence, and then the recording, if any, plays. In quick mode a
 * recording replaces narration entirely. speakPhoneme launches the suspending version in a
 * caller's scope. playAndAwait turns the store's completion callback into a suspension so each
 * step finishes before the next begins.
 */
package com.example.sophiaquest.ui.kid.literacy

import android.content.Context
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.PhonemeAudioStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first
import kotlin.coroutines.resume

/**
 * Phoneme entries: the `PhonemeAudioStore` key, how the sound is written,
 * an example word and a short pronunciation hint.
 */
val PHONEME_SCRIPT = listOf(
    PhonemeScriptEntry("s", "s", "sun", "A long hissing sss — like the start of sun. Don't add 'uh'.", core = true),
    PhonemeScriptEntry("a", "a", "apple", "A short ah — like the start of apple.", core = true),
    PhonemeScriptEntry("t", "t", "top", "A quick, light t — like the start of top. Keep it short.", core = true),
    PhonemeScriptEntry("p", "p", "pig", "A quick puff of p — like the start of pig.", core = true),
    PhonemeScriptEntry("i", "i", "igloo", "A short ih — like the start of igloo.", core = true),
    PhonemeScriptEntry("n", "n", "net", "A humming nnn — like the start of net.", core = true),
    PhonemeScriptEntry("u", "u", "umbrella", "A short uh — like the start of umbrella.", core = true),
    PhonemeScriptEntry("m", "m", "moon", "A humming mmm — like the start of moon.", core = true),
    PhonemeScriptEntry("d", "d", "dog", "A quick d — like the start of dog.", core = true),
    PhonemeScriptEntry("k", "c / k", "kite", "A quick k — like the start of kite. Same sound for c and k.", core = true),

    // ── Not recorded yet ──────────────────────────────────────────────────────
    PhonemeScriptEntry("b", "b", "ball", "A quick b — like the start of ball."),
    PhonemeScriptEntry("g", "g", "goat", "A quick hard g — like the start of goat."),
    PhonemeScriptEntry("h", "h", "hat", "A soft breath h — like the start of hat."),
    PhonemeScriptEntry("f", "f", "fish", "A long fff — like the start of fish."),
    PhonemeScriptEntry("l", "l", "lion", "A humming lll — like the start of lion."),
    PhonemeScriptEntry("r", "r", "rabbit", "A growly rrr — like the start of rabbit."),
    PhonemeScriptEntry("j", "j", "jam", "A quick j — like the start of jam."),
    PhonemeScriptEntry("w", "w", "web", "A quick w — like the start of web."),
    PhonemeScriptEntry("y", "y", "yo-yo", "A quick y — like the start of yo-yo."),
    PhonemeScriptEntry("v", "v", "van", "A buzzing vvv — like the start of van."),
    PhonemeScriptEntry("z", "z", "zipper", "A buzzing zzz — like the start of zipper."),
    PhonemeScriptEntry("e", "e", "egg", "A short eh — like the start of egg."),
    PhonemeScriptEntry("o", "o", "octopus", "A short oh — like the start of octopus."),
    PhonemeScriptEntry("uu", "oo", "book", "A short oo — like in book (not moon)."),
    PhonemeScriptEntry("uh", "uh", "banana", "A lazy uh — like the end of banana."),
    PhonemeScriptEntry("sh", "sh", "ship", "A long shh — like the start of ship."),
    PhonemeScriptEntry("ch", "ch", "chip", "A quick ch — like the start of chip."),
    PhonemeScriptEntry("th", "th", "thumb", "An unvoiced th (no buzz) — like the start of thumb."),
    PhonemeScriptEntry("thv", "th", "feather", "A voiced, buzzy th — like the middle of feather (or 'this')."),
    PhonemeScriptEntry("ng", "ng", "ring", "A humming ng — like the end of ring."),
    PhonemeScriptEntry("ae", "a_e / ay", "cake", "Long a — it says its name, like in cake."),
    PhonemeScriptEntry("ee", "ee", "bee", "Long e — like in bee."),
    PhonemeScriptEntry("ie", "i_e / y", "kite", "Long i — it says its name, like in kite."),
    PhonemeScriptEntry("oe", "o", "boat", "Long o — like in boat."),
    PhonemeScriptEntry("oo", "oo / ue", "moon", "Long oo — like in moon."),
    PhonemeScriptEntry("ar", "ar", "car", "Like in car."),
    PhonemeScriptEntry("or", "or", "corn", "Like in corn."),
    PhonemeScriptEntry("er", "er", "her", "Like in her."),
    PhonemeScriptEntry("air", "air", "chair", "Like in chair."),
    PhonemeScriptEntry("eer", "eer", "deer", "Like in deer."),
    PhonemeScriptEntry("ow", "ow", "cow", "Like in cow."),
    PhonemeScriptEntry("ul", "le", "apple", "The soft -le ending — like the end of apple."),
)
/**
 * Speaks a phoneme, playing its recording when one exists and otherwise using the narrator.
 */
suspend fun speakPhonemeSuspend(
    context: Context,
    narrator: Narrator,
    key: String,
    graphemeText: String,
    isDetailed: Boolean
) {
    // An empty key produces no sound: no recording lookup and no narration.
    if (key.isEmpty()) return
    // Looked up once and shared by both branches, so detailed and quick modes agree on whether a
    // recording exists.
    val hasRec = PhonemeAudioStore.hasRecording(key)

    if (isDetailed) {
        val sentence = PhonemePronouncer.getSpokenPhoneme(graphemeText, key, isDetailed = true)
        // An empty sentence is not passed to the narrator, but a recording still plays afterwards.
        if (sentence.isNotEmpty()) {
            narrator.speakText(sentence)
        }
        
        // Wait (up to 5 s) for the narrator to start and finish the sentence before the recording plays
        if (hasRec) {
            // The timeout returns null instead of throwing, so the recording plays whether or not
            // the wait completes.
            withTimeoutOrNull(5000L) {
                // Waiting for true first means a false value seen before speech begins is not
                // mistaken for the end of the sentence.
                narrator.isSpeaking.first { it }
                narrator.isSpeaking.first { !it }
            }
            // Suspends until the store reports completion, so a caller awaiting
            // speakPhonemeSuspend resumes only after the sound has finished.
            playAndAwait(context, key)
        }
    } else {
        if (hasRec) {
            // In quick mode a recording is used on its own, with no narration before or after it.
            playAndAwait(context, key)
        } else {
            // When there is no recording, the short spoken form is the fallback. An empty result
            // means silence.
            val token = PhonemePronouncer.getSpokenPhoneme(graphemeText, key, isDetailed = false)
            if (token.isNotEmpty()) {
                narrator.speakText(token)
            }
        }
    }
}

/**
 * Non-suspending fire-and-forget wrapper that launches [speakPhonemeSuspend] in [scope].
 */
fun speakPhoneme(
    context: Context,
    narrator: Narrator,
    scope: CoroutineScope,
    key: String,
    graphemeText: String,
    isDetailed: Boolean
) {
    // Returns at once. Two calls made back to back therefore run as separate coroutines, and their
    // sounds may overlap. The work ends if the scope is cancelled.
    scope.launch {
        speakPhonemeSuspend(context, narrator, key, graphemeText, isDetailed)
    }
}

/**
 * If the calling coroutine is cancelled while waiting, this throws CancellationException rather
 * than waiting for the callback.
 */
private suspend fun playAndAwait(context: Context, key: String) {
    // Suspend until playback signals completion.
    suspendCancellableCoroutine<Unit> { cont ->
        PhonemeAudioStore.play(context, key) {
            // The isActive check skips resuming a continuation that was cancelled or already
            // resumed. A second resume call would throw IllegalStateException.
            if (cont.isActive) cont.resume(Unit)
        }
    }
}
