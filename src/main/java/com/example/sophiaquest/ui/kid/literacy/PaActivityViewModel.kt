/*
 * Runs one activity session in a few steps. reset reads the stored activity statuses and picks the
 * current activity and its levels: stored rows for RHYME when any exist, otherwise the built-in
 * lists. startCurrentLevel then narrates the prompt and opens input. selectOption records the
 * attempt and gives spoken feedback, then either advances and restarts the prompt cycle or replays
 * the hint on the same level. Once the level index runs past the list, completeActivity updates
 * the stored statuses. All screen state lives in one MutableStateFlow that is replaced through
 * copy, and reset must run before the other calls have levels to work on.
 */
package com.example.sophiaquest.ui.kid.literacy

import android.app.Application
import androidx.lifecycle.ViewModel
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.data.literacy.LiteracyDao
import com.example.sophiaquest.data.literacy.LiteracyRepository
import com.example.sophiaquest.data.literacy.PaActivityId
import com.example.sophiaquest.data.literacy.PaActivityStateEntity
import com.example.sophiaquest.data.literacy.PaStatus
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.PhonemeAudioStore
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull

/**
 * Every coroutine here is launched in the scope the caller passes in, not in a scope owned by the
 * view model. Cancelling that scope drops pending prompts, delays and feedback midway. Only the
 * status writes in completeActivity are shielded from that cancellation.
 */
class PaActivityViewModel(
    private val dao: LiteracyDao,
    private val application: Application
) : ViewModel() {
    /**
     * Convenience constructor taking the database; it only pulls the literacy DAO out of it and
     * delegates to the primary constructor.
     */
    constructor(application: Application, db: SophiaQuestDatabase) : this(db.literacyDao(), application)

    /**
     * One narrator per view model, shared by prompts, feedback, hints and fallback phoneme speech;
     * it is released in onCleared.
     */
    private val narrator = Narrator(application)

    /**
     * Single holder of the screen state. Every update replaces the whole value with a copy, and
     * later updates read _uiState.value afresh, so they keep fields that other coroutines changed
     * in between.
     */
    private val _uiState = MutableStateFlow(PaActivityState())
    val uiState: StateFlow<PaActivityState> = _uiState.asStateFlow()

    /**
     * Builds the three built-in levels for an activity. Each level gets its own coin flip for
     * isLeftTarget, so the flags can differ between levels and between calls. Each level pairs one
     * correct answer with one distractor, and phonicsHint is what selectOption speaks after a
     * wrong answer.
     */
    private fun getLevelsForActivity(activityId: PaActivityId): List<PaLevel> {
        val ls1 = listOf(true, false).random()
        val ls2 = listOf(true, false).random()
        val ls3 = listOf(true, false).random()

        // This when is an expression with no else branch, so it must name every PaActivityId
        // value. Adding a value to the enum fails to compile until a level list is added here, and
        // likewise in the two prompt-text switches below.
        return when (activityId) {
            PaActivityId.RHYME -> listOf(
                PaLevel(
                    promptWord = "cat", promptEmoji = "🐈",
                    correctTarget = "bat", correctEmoji = "🦇",
                    distractorWord = "dog", distractorEmoji = "🐕",
                    phonicsHint = "Dog starts with a D sound. We're looking for a word that ends in 'at', like C-at.",
                    isLeftTarget = ls1
                ),
                PaLevel(
                    promptWord = "bug", promptEmoji = "🐛",
                    correctTarget = "hug", correctEmoji = "🤗",
                    distractorWord = "fly", distractorEmoji = "🪰",
                    phonicsHint = "Fly ends in an 'eye' sound. We need an 'ug' sound like h-ug.",
                    isLeftTarget = ls2
                ),
                PaLevel(
                    promptWord = "sun", promptEmoji = "☀️",
                    correctTarget = "run", correctEmoji = "🏃",
                    distractorWord = "moon", distractorEmoji = "🌙",
                    phonicsHint = "Moon ends with an 'oon' sound. We need an 'un' sound like S-un.",
                    isLeftTarget = ls3
                )
            )
            PaActivityId.SYLLABLE_CLAP -> listOf(
                PaLevel(
                    promptWord = "baby", promptEmoji = "👶",
                    correctTarget = "2 Claps", correctEmoji = "👏👏",
                    distractorWord = "1 Clap", distractorEmoji = "👏",
                    phonicsHint = "Baby has two parts: ba-by. Clap twice!",
                    isLeftTarget = ls1
                ),
                PaLevel(
                    promptWord = "butterfly", promptEmoji = "🦋",
                    correctTarget = "3 Claps", correctEmoji = "👏👏👏",
                    distractorWord = "2 Claps", distractorEmoji = "👏👏",
                    phonicsHint = "Butterfly has three parts: but-ter-fly. Clap three times!",
                    isLeftTarget = ls2
                ),
                PaLevel(
                    promptWord = "dog", promptEmoji = "🐕",
                    correctTarget = "1 Clap", correctEmoji = "👏",
                    distractorWord = "2 Claps", distractorEmoji = "👏👏",
                    phonicsHint = "Dog has only one part: dog. Clap once!",
                    isLeftTarget = ls3
                )
            )
            // For the three sound-position activities, promptWord holds the sound itself. With no
            // targetSound set, selectOption records the attempt under promptWord, for example "m"
            // for the first level here.
            PaActivityId.INITIAL_SOUND -> listOf(
                PaLevel(
                    promptWord = "m", promptEmoji = "🌙",
                    correctTarget = "moon", correctEmoji = "🌙",
                    distractorWord = "sun", distractorEmoji = "☀️",
                    phonicsHint = "Moon starts with the /m/ sound. Sun starts with /s/.",
                    isLeftTarget = ls1
                ),
                PaLevel(
                    promptWord = "s", promptEmoji = "☀️",
                    correctTarget = "sun", correctEmoji = "☀️",
                    distractorWord = "cat", distractorEmoji = "🐈",
                    phonicsHint = "Sun starts with the /s/ sound. Cat starts with /k/.",
                    isLeftTarget = ls2
                ),
                PaLevel(
                    promptWord = "t", promptEmoji = "🌳",
                    correctTarget = "tree", correctEmoji = "🌳",
                    distractorWord = "fish", distractorEmoji = "🐟",
                    phonicsHint = "Tree starts with the /t/ sound. Fish starts with /f/.",
                    isLeftTarget = ls3
                )
            )
            PaActivityId.FINAL_SOUND -> listOf(
                PaLevel(
                    promptWord = "t", promptEmoji = "🐈",
                    correctTarget = "cat", correctEmoji = "🐈",
                    distractorWord = "dog", distractorEmoji = "🐕",
                    phonicsHint = "Cat ends with the /t/ sound: ca-t. Dog ends in /g/.",
                    isLeftTarget = ls1
                ),
                PaLevel(
                    promptWord = "g", promptEmoji = "🐛",
                    correctTarget = "bug", correctEmoji = "🐛",
                    distractorWord = "fox", distractorEmoji = "🦊",
                    phonicsHint = "Bug ends with the /g/ sound: bu-g. Fox ends in /ks/.",
                    isLeftTarget = ls2
                ),
                PaLevel(
                    promptWord = "n", promptEmoji = "🖊️",
                    correctTarget = "pen", correctEmoji = "🖊️",
                    distractorWord = "cup", distractorEmoji = "🥤",
                    phonicsHint = "Pen ends with the /n/ sound: pe-n. Cup ends in /p/.",
                    isLeftTarget = ls3
                )
            )
            // These levels set targetSound, which selectOption records in preference to
            // promptWord; the first level is spoken as "ah" but counted under "a".
            PaActivityId.MEDIAL_SOUND -> listOf(
                PaLevel(
                    promptWord = "ah", promptEmoji = "🐈",
                    correctTarget = "cat", correctEmoji = "🐈",
                    distractorWord = "cot", distractorEmoji = "🛏️",
                    phonicsHint = "Cat has the middle sound /a/: c-a-t. Cot has /o/.",
                    isLeftTarget = ls1, targetSound = "a"
                ),
                PaLevel(
                    promptWord = "i", promptEmoji = "🐷",
                    correctTarget = "pig", correctEmoji = "🐷",
                    distractorWord = "peg", distractorEmoji = "📌",
                    phonicsHint = "Pig has the middle sound /i/: p-i-g. Peg has /e/.",
                    isLeftTarget = ls2, targetSound = "i"
                ),
                PaLevel(
                    promptWord = "o", promptEmoji = "🐕",
                    correctTarget = "dog", correctEmoji = "🐕",
                    distractorWord = "dig", distractorEmoji = "🪓",
                    phonicsHint = "Dog has the middle sound /o/: d-o-g. Dig has /i/.",
                    isLeftTarget = ls3, targetSound = "o"
                )
            )
            PaActivityId.BLENDING -> listOf(
                PaLevel(
                    promptWord = "c-a-t", promptEmoji = "🐈",
                    correctTarget = "cat", correctEmoji = "🐈",
                    distractorWord = "dog", distractorEmoji = "🐕",
                    phonicsHint = "Blend /c/ /a/ /t/ together: cat!",
                    isLeftTarget = ls1
                ),
                PaLevel(
                    promptWord = "s-u-n", promptEmoji = "☀️",
                    correctTarget = "sun", correctEmoji = "☀️",
                    distractorWord = "moon", distractorEmoji = "🌙",
                    phonicsHint = "Blend /s/ /u/ /n/ together: sun!",
                    isLeftTarget = ls2
                ),
                PaLevel(
                    promptWord = "p-i-g", promptEmoji = "🐷",
                    correctTarget = "pig", correctEmoji = "🐷",
                    distractorWord = "cow", distractorEmoji = "🐄",
                    phonicsHint = "Blend /p/ /i/ /g/ together: pig!",
                    isLeftTarget = ls3
                )
            )
            // correctTarget here is a single sound rather than a word. The prompt words map, net
            // and lip are exactly the three words that playPhonemeSound splits with fixed
            // per-position sounds.
            PaActivityId.SEGMENTING_ELKONIN -> listOf(
                PaLevel(
                    promptWord = "map", promptEmoji = "🗺️",
                    correctTarget = "m", correctEmoji = "🗣️",
                    distractorWord = "p", distractorEmoji = "💨",
                    phonicsHint = "The first sound in map is /m/: m-a-p.",
                    isLeftTarget = ls1
                ),
                PaLevel(
                    promptWord = "net", promptEmoji = "🕸️",
                    correctTarget = "t", correctEmoji = "💨",
                    distractorWord = "n", distractorEmoji = "🗣️",
                    phonicsHint = "The last sound in net is /t/: n-e-t.",
                    isLeftTarget = ls2
                ),
                PaLevel(
                    promptWord = "lip", promptEmoji = "👄",
                    correctTarget = "i", correctEmoji = "🗣️",
                    distractorWord = "l", distractorEmoji = "💨",
                    phonicsHint = "The middle sound in lip is /i/: l-i-p.",
                    isLeftTarget = ls3
                )
            )
            PaActivityId.MANIPULATION -> listOf(
                PaLevel(
                    promptWord = "cat", promptEmoji = "🐈",
                    correctTarget = "bat", correctEmoji = "🦇",
                    distractorWord = "rat", distractorEmoji = "🐀",
                    phonicsHint = "Change /c/ in cat to /b/ to make bat!",
                    isLeftTarget = ls1
                ),
                PaLevel(
                    promptWord = "sun", promptEmoji = "☀️",
                    correctTarget = "run", correctEmoji = "🏃",
                    distractorWord = "fun", distractorEmoji = "🎭",
                    phonicsHint = "Change /s/ in sun to /r/ to make run!",
                    isLeftTarget = ls2
                ),
                PaLevel(
                    promptWord = "pig", promptEmoji = "🐷",
                    correctTarget = "wig", correctEmoji = "🦱",
                    distractorWord = "big", distractorEmoji = "🐘",
                    phonicsHint = "Change /p/ in pig to /w/ to make wig!",
                    isLeftTarget = ls3
                )
            )
        }
    }

    /**
     * Loads the session on Dispatchers.IO and then starts the first level from that same
     * coroutine. The choice falls back step by step: the ACTIVE row, else the first stored row,
     * else a RHYME entity built only in memory here. A null activity id also falls back to RHYME.
     */
    fun reset(scope: CoroutineScope) {
        scope.launch(Dispatchers.IO) {
            // Takes just the first emission of the status flow, so later status changes do not
            // reach this session; a flow that ends without emitting counts as no rows.
            val states = dao.getAllPaActivityStates().firstOrNull() ?: emptyList()
            val active = states.find { it.paStatus == PaStatus.ACTIVE } ?: states.firstOrNull() ?: PaActivityStateEntity("RHYME", "ACTIVE")

            val loadedActivityId = active.paActivityId ?: PaActivityId.RHYME
            
            // Only the rhyme activity loads its levels from the database
            val rawEntities = if (loadedActivityId == PaActivityId.RHYME) {
                dao.getPaContentForActivity(loadedActivityId.name)
            } else {
                emptyList()
            }

            // Stored rows replace the built-in list only when at least one row exists. Nullable
            // columns become empty strings, so a row without targetSound behaves like a built-in
            // level. isLeftTarget is drawn afresh per row rather than stored.
            val loadedLevels = if (rawEntities.isNotEmpty()) {
                rawEntities.map { entity ->
                    PaLevel(
                        promptWord = entity.wordText,
                        promptEmoji = entity.imageEmoji,
                        correctTarget = entity.correctMatchText ?: "",
                        correctEmoji = entity.correctMatchEmoji ?: "",
                        distractorWord = entity.distractorText ?: "",
                        distractorEmoji = entity.distractorEmoji ?: "",
                        phonicsHint = entity.phonicsHint ?: "",
                        isLeftTarget = listOf(true, false).random(),
                        isAudioOnly = entity.isAudioOnly,
                        targetSound = entity.targetSound ?: ""
                    )
                }
            } else {
                getLevelsForActivity(loadedActivityId)
            }

            // Replaces the whole state rather than copying it, so every other field takes whatever
            // default PaActivityState declares before the first level starts.
            _uiState.value = PaActivityState(
                activityId = loadedActivityId,
                currentLevelIndex = 0,
                levels = loadedLevels
            )

            // Called on the IO coroutine, but the launch inside startCurrentLevel uses the passed
            // scope's own context, not IO, for narration.
            startCurrentLevel(scope)
        }
    }

    /**
     * Runs one prompt cycle: closes input, narrates the prompt for the activity type, waits, then
     * opens input. An index at or past the end of the list, including an empty list, goes straight
     * to completion instead.
     */
    private fun startCurrentLevel(scope: CoroutineScope) {
        val state = _uiState.value
        if (state.currentLevelIndex >= state.levels.size) {
            completeActivity(scope)
            return
        }

        val level = state.levels[state.currentLevelIndex]
        // Input is closed before narration, so a tap during the prompt is dropped by the guard in
        // selectOption.
        _uiState.value = state.copy(isWaitingForInput = false)

        // Speak the prompt, then wait for input
        scope.launch {
            // The wording must match rehearPrompt, which builds the same text separately.
            val promptText = when (state.activityId) {
                PaActivityId.RHYME -> "Which one rhymes with ${level.promptWord}?"
                PaActivityId.SYLLABLE_CLAP -> "How many syllables in ${level.promptWord}? Clap them!"
                PaActivityId.INITIAL_SOUND -> "Which one starts with the sound ${level.promptWord}?"
                PaActivityId.FINAL_SOUND -> "Which one ends with the sound ${level.promptWord}?"
                PaActivityId.MEDIAL_SOUND -> "Which one has the middle sound ${level.promptWord}?"
                PaActivityId.BLENDING -> "Blend these sounds: ${level.promptWord}. What word do they make?"
                PaActivityId.SEGMENTING_ELKONIN -> "Let's segment: ${level.promptWord}. What is the target sound?"
                PaActivityId.MANIPULATION -> "Say ${level.promptWord}. Change the sound. What new word do you hear?"
            }
            narrator.speakText(promptText)
            delay(3500)
            // Reopening reads the current value rather than the captured state, so changes made
            // during the wait are kept.
            _uiState.value = _uiState.value.copy(isWaitingForInput = true)
        }
    }

    /**
     * Handles an answer; isCorrect is decided by the caller, not checked against the level here.
     * The guard plus the immediate close of input means only the first tap of a prompt cycle is
     * handled, and taps during narration or feedback are dropped.
     */
    fun selectOption(isCorrect: Boolean, scope: CoroutineScope) {
        val state = _uiState.value
        if (!state.isWaitingForInput) return

        _uiState.value = state.copy(isWaitingForInput = false)
        val level = state.levels[state.currentLevelIndex]

        scope.launch {
            // Record the phoneme attempt
            withContext(Dispatchers.IO) {
                // The attempt is written on IO before any feedback plays. The sound is chosen in
                // order: targetSound if set, else promptWord for INITIAL_SOUND, FINAL_SOUND and
                // MEDIAL_SOUND. Other activities without targetSound record nothing, and every
                // wrong try is recorded again.
                val repository = LiteracyRepository(dao)
                if (level.targetSound.isNotEmpty()) {
                    repository.recordPhonemeAttempt(level.targetSound, isCorrect)
                } else if (state.activityId in listOf(PaActivityId.INITIAL_SOUND, PaActivityId.FINAL_SOUND, PaActivityId.MEDIAL_SOUND)) {
                    repository.recordPhonemeAttempt(level.promptWord, isCorrect)
                }
            }

            if (isCorrect) {
                SoundSynth.playPop()
                
                // Rhyme answers get a spoken echo of the shared ending
                if (state.activityId == PaActivityId.RHYME) {
                    // isNarrating is true only for the span of the echo speech and its delay, and
                    // it is cleared before the index moves on.
                    _uiState.value = _uiState.value.copy(isNarrating = true)
                    
                    // Use the target sound, or else the rime of the correct word
                    val targetSound = level.targetSound
                    val sharedEnding = if (targetSound.isNotEmpty()) {
                        targetSound
                    } else {
                        // Built-in rhyme levels have an empty targetSound, so the rime is used.
                        // The correct target "hug" splits to ("h", "ug"), and the line becomes
                        // "bug... hug... they both end with ug!".
                        splitOnsetAndRime(level.correctTarget).second
                    }
                    
                    // The plain fallback line is used only when there is no targetSound and the
                    // correct word has no a, e, i, o or u, since then the rime is empty.
                    val narrationText = if (sharedEnding.isNotEmpty()) {
                        "${level.promptWord}... ${level.correctTarget}... they both end with $sharedEnding!"
                    } else {
                        "${level.promptWord} and ${level.correctTarget} rhyme!"
                    }
                    
                    narrator.speakText(narrationText)
                    delay(3000)
                    
                    _uiState.value = _uiState.value.copy(isNarrating = false)
                    // The next index is the captured index plus one. startCurrentLevel then reads
                    // the fresh value and ends the activity once it passes the last level; for
                    // example, index 2 of three levels becomes 3.
                    val nextIndex = state.currentLevelIndex + 1
                    _uiState.value = _uiState.value.copy(currentLevelIndex = nextIndex)
                    startCurrentLevel(scope)
                } else {
                    narrator.speakText("${level.correctTarget}. You found it!")
                    delay(2000)
                    val nextIndex = state.currentLevelIndex + 1
                    _uiState.value = _uiState.value.copy(currentLevelIndex = nextIndex)
                    startCurrentLevel(scope)
                }
            } else {
                // A wrong answer keeps the same level and index. The hint plays, then after 4000
                // ms input reopens for another try, and the miss has already been recorded.
                narrator.speakText(level.phonicsHint)
                delay(4000)
                _uiState.value = _uiState.value.copy(isWaitingForInput = true)
            }
        }
    }

    /**
     * Replays only the prompt text for the current level, without the delay or any change to
     * isWaitingForInput. It does nothing once the index is past the last level.
     */
    fun rehearPrompt(scope: CoroutineScope) {
        val state = _uiState.value
        if (state.currentLevelIndex < state.levels.size) {
            scope.launch {
                val level = state.levels[state.currentLevelIndex]
                val promptText = when (state.activityId) {
                    PaActivityId.RHYME -> "Which one rhymes with ${level.promptWord}?"
                    PaActivityId.SYLLABLE_CLAP -> "How many syllables in ${level.promptWord}? Clap them!"
                    PaActivityId.INITIAL_SOUND -> "Which one starts with the sound ${level.promptWord}?"
                    PaActivityId.FINAL_SOUND -> "Which one ends with the sound ${level.promptWord}?"
                    PaActivityId.MEDIAL_SOUND -> "Which one has the middle sound ${level.promptWord}?"
                    PaActivityId.BLENDING -> "Blend these sounds: ${level.promptWord}. What word do they make?"
                    PaActivityId.SEGMENTING_ELKONIN -> "Let's segment: ${level.promptWord}. What is the target sound?"
                    PaActivityId.MANIPULATION -> "Say ${level.promptWord}. Change the sound. What new word do you hear?"
                }
                narrator.speakText(promptText)
            }
        }
    }

    /**
     * Picks the sound at position index of word and plays a stored recording for it when one
     * exists, otherwise speaks it. Only map, net and lip have fixed mappings, matched
     * case-insensitively. For them any index other than 0 or 1 gives the last sound: ("net", 1)
     * gives "e" and ("net", 7) gives "t".
     */
    fun playPhonemeSound(word: String, index: Int, scope: CoroutineScope) {
        val targetWord = word.lowercase()
        val phonemeStr = when (targetWord) {
            "net" -> {
                when (index) {
                    0 -> "n"
                    1 -> "e"
                    else -> "t"
                }
            }
            "lip" -> {
                when (index) {
                    0 -> "l"
                    1 -> "i"
                    else -> "p"
                }
            }
            "map" -> {
                when (index) {
                    0 -> "m"
                    1 -> "a"
                    else -> "p"
                }
            }
            else -> {
                // Other words fall back to one character per position: ("sun", 2) gives "n", while
                // an index at or past the length gives an empty string.
                if (index < word.length) word[index].toString() else ""
            }
        }

        // An empty result launches nothing, so a position past the end of the word is silent.
        if (phonemeStr.isNotEmpty()) {
            scope.launch {
                if (PhonemeAudioStore.hasRecording(phonemeStr)) {
                    PhonemeAudioStore.play(application, phonemeStr)
                } else {
                    narrator.speakText(phonemeStr)
                }
            }
        }
    }

    fun stopNarrator() {
        narrator.stop()
    }

    /**
     * Sets isComplete and closes input synchronously, before the chime, the speech and the status
     * writes are launched.
     */
    private fun completeActivity(scope: CoroutineScope) {
        val state = _uiState.value
        _uiState.value = state.copy(isComplete = true, isWaitingForInput = false)
        
        scope.launch {
            SoundSynth.playChime()
            narrator.speakText("You did it! Activity complete.")
            
            // NonCancellable: leaving the screen (Go Back) cancels its scope, and the writes
            // below still finish, so the activity stays mastered.
            withContext(Dispatchers.IO + NonCancellable) {
                // Mark this activity mastered and activate the next one
                val completedId = state.activityId
                dao.updatePaStatus(completedId.name, "MASTERED")
                
                // The next activity is the enum entry after the completed one in declaration
                // order. The last entry has no successor, so finishing it only marks it MASTERED.
                // indexOf finds completedId because it comes from the same enum.
                val order = PaActivityId.values()
                val index = order.indexOf(completedId)
                if (index >= 0 && index < order.size - 1) {
                    val nextId = order[index + 1]
                    dao.updatePaStatus(nextId.name, "ACTIVE")
                }
                
                // Re-evaluate sight word unlocks
                val repository = LiteracyRepository(dao)
                // Runs after both status updates and inside the same NonCancellable block, so
                // leaving the screen does not skip it.
                repository.evaluateSightWordUnlocks()
            }
        }
    }

    /**
     * Releases the narrator when the view model is cleared; coroutines still running in a caller's
     * scope are not cancelled here.
     */
    override fun onCleared() {
        super.onCleared()
        narrator.shutdown()
    }
}

/**
 * Splits a word at its first vowel: the onset is what comes before it and the rime starts with it,
 * so "bat" gives ("b", "at"). A word with no vowel is all onset and has an empty rime.
 */
internal fun splitOnsetAndRime(word: String): Pair<String, String> {
    // Matching uses lowercaseChar, so capital vowels count and y never does: "Tree" gives ("Tr",
    // "ee") and "fly" gives ("fly", "").
    val firstVowel = word.indexOfFirst { it.lowercaseChar() in "aeiou" }
    return if (firstVowel < 0) word to "" else word.substring(0, firstVowel) to word.substring(firstVowel)
}
