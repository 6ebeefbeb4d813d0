/*
 * Seeds and maintains the literacy data behind LiteracyDao: sight words split into graphemes,
 * phonics activity states, starter phoneme mastery rows and rhyme exercises.
 * seedInitialDataIfNeeded checks the stored word count and the rhyme rows, then does a full wipe
 * and reseed, a rhyme-only reseed, or nothing. recordPhonemeAttempt keeps a streak of correct
 * answers for each phoneme sound. When a sound reaches mastery, it calls evaluateSightWordUnlocks,
 * which unlocks locked words whose regular graphemes all map to mastered sounds, as long as
 * BLENDING is mastered too. Every public method switches to Dispatchers.IO, so callers can use
 * them from any coroutine.
 */
package com.example.sophiaquest.data.literacy

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LiteracyRepository(private val dao: LiteracyDao) {

    companion object {
        /**
         * Equals the number of entries in seedData's word list, which is 40. Any other stored
         * count is treated as outdated and forces a full reseed, so changing the list without
         * changing this constant keeps the counts apart and triggers the reseed again on later
         * calls.
         */
        const val SEED_WORD_COUNT = 40
    }

    /**
     * Picks one of three outcomes. A count other than SEED_WORD_COUNT, including 0 on an empty
     * database, triggers a full reseed that also rewrites rhyme content. Failing that, a rhyme
     * problem triggers a PA-content-only reseed. Otherwise nothing is written. Example: 40 stored
     * words and rhyme rows that all have a match emoji leave the data untouched.
     */
    suspend fun seedInitialDataIfNeeded() = withContext(Dispatchers.IO) {
        val existing = dao.getSightWordCount()
        val outdated = existing != SEED_WORD_COUNT
        val rhymeData = dao.getPaContentForActivity("RHYME")
        // Missing rhyme content, or rows without a match emoji, need a reseed
        val needsRhymeFix = rhymeData.isEmpty() || rhymeData.any { it.correctMatchEmoji.isNullOrEmpty() }
        // The outdated branch wins over the rhyme check, since the full reseed rewrites rhyme
        // content anyway.
        if (outdated) {
            // Only graphemes, sight words and PA content are cleared. The activity state and
            // phoneme mastery rows that seedData writes are not deleted first, so what happens to
            // existing rows depends on how those DAO inserts behave.
            dao.deleteAllGraphemes()
            dao.deleteAllSightWords()
            dao.deleteAllPaContent()
            seedData()
        } else if (needsRhymeFix) {
            // This clears all PA content, not only RHYME rows, but the repair path below writes
            // back only rhyme rows.
            dao.deleteAllPaContent()
            seedPaContentOnly()
        }
    }

    private suspend fun seedData() {
        // G is one grapheme: its spelling, the key stored as phonemeSound, and its type.
        // evaluateSightWordUnlocks matches that key against PhonemeMasteryEntity.phonemeSound.
        // SILENT entries use an empty key.
        data class G(val text: String, val key: String, val type: GraphemeType)
        // W is one sight word: its id, a context sentence, whether it starts unlocked, and its
        // graphemes in reading order.
        data class W(val id: String, val ctx: String, val unlocked: Boolean, val gs: List<G>)

        // One timestamp shared by every word that starts unlocked in this seed run.
        val now = System.currentTimeMillis()

        // Holds exactly 40 words, matching SEED_WORD_COUNT, and only in, it and up start unlocked.
        // Keys are sounds, not letters, so unlocking can needs the k sound mastered, not c, and me
        // needs ee rather than e.
        val words = listOf(
            W("in", "Come in!", true, listOf(
                G("i", "i", GraphemeType.REGULAR),
                G("n", "n", GraphemeType.REGULAR)
            )),
            W("it", "What is it?", true, listOf(
                G("i", "i", GraphemeType.REGULAR),
                G("t", "t", GraphemeType.REGULAR)
            )),
            W("up", "Look up!", true, listOf(
                G("u", "u", GraphemeType.REGULAR),
                G("p", "p", GraphemeType.REGULAR)
            )),
            W("can", "You can do it!", false, listOf(
                G("c", "k", GraphemeType.REGULAR),
                G("a", "a", GraphemeType.REGULAR),
                G("n", "n", GraphemeType.REGULAR)
            )),
            W("and", "Me and you.", false, listOf(
                G("a", "a", GraphemeType.REGULAR),
                G("n", "n", GraphemeType.REGULAR),
                G("d", "d", GraphemeType.REGULAR)
            )),
            W("not", "It is not here.", false, listOf(
                G("n", "n", GraphemeType.REGULAR),
                G("o", "o", GraphemeType.REGULAR),
                G("t", "t", GraphemeType.REGULAR)
            )),
            W("big", "A big star!", false, listOf(
                G("b", "b", GraphemeType.REGULAR),
                G("i", "i", GraphemeType.REGULAR),
                G("g", "g", GraphemeType.REGULAR)
            )),
            W("red", "The red one.", false, listOf(
                G("r", "r", GraphemeType.REGULAR),
                G("e", "e", GraphemeType.REGULAR),
                G("d", "d", GraphemeType.REGULAR)
            )),
            W("run", "Run fast!", false, listOf(
                G("r", "r", GraphemeType.REGULAR),
                G("u", "u", GraphemeType.REGULAR),
                G("n", "n", GraphemeType.REGULAR)
            )),
            W("help", "Can you help?", false, listOf(
                G("h", "h", GraphemeType.REGULAR),
                G("e", "e", GraphemeType.REGULAR),
                G("l", "l", GraphemeType.REGULAR),
                G("p", "p", GraphemeType.REGULAR)
            )),
            W("jump", "Jump high!", false, listOf(
                G("j", "j", GraphemeType.REGULAR),
                G("u", "u", GraphemeType.REGULAR),
                G("m", "m", GraphemeType.REGULAR),
                G("p", "p", GraphemeType.REGULAR)
            )),
            W("me", "Play with me!", false, listOf(
                G("m", "m", GraphemeType.REGULAR),
                G("e", "ee", GraphemeType.REGULAR)
            )),
            W("we", "Here we go!", false, listOf(
                G("w", "w", GraphemeType.REGULAR),
                G("e", "ee", GraphemeType.REGULAR)
            )),
            W("see", "I see a star!", false, listOf(
                G("s", "s", GraphemeType.REGULAR),
                G("ee", "ee", GraphemeType.REGULAR)
            )),
            W("go", "Ready, set, go!", false, listOf(
                G("g", "g", GraphemeType.REGULAR),
                G("o", "oe", GraphemeType.REGULAR)
            )),
            W("look", "Look at the moon!", false, listOf(
                G("l", "l", GraphemeType.REGULAR),
                G("oo", "uu", GraphemeType.REGULAR),
                G("k", "k", GraphemeType.REGULAR)
            )),
            W("for", "This is for you.", false, listOf(
                G("f", "f", GraphemeType.REGULAR),
                G("or", "or", GraphemeType.REGULAR)
            )),
            W("play", "Let's play!", false, listOf(
                G("p", "p", GraphemeType.REGULAR),
                G("l", "l", GraphemeType.REGULAR),
                G("ay", "ae", GraphemeType.REGULAR)
            )),
            W("three", "One, two, three!", false, listOf(
                G("th", "th", GraphemeType.REGULAR),
                G("r", "r", GraphemeType.REGULAR),
                G("ee", "ee", GraphemeType.REGULAR)
            )),
            W("down", "Sit down.", false, listOf(
                G("d", "d", GraphemeType.REGULAR),
                G("ow", "ow", GraphemeType.REGULAR),
                G("n", "n", GraphemeType.REGULAR)
            )),
            W("my", "It is my turn.", false, listOf(
                G("m", "m", GraphemeType.REGULAR),
                G("y", "ie", GraphemeType.REGULAR)
            )),
            W("funny", "That is funny!", false, listOf(
                G("f", "f", GraphemeType.REGULAR),
                G("u", "u", GraphemeType.REGULAR),
                G("nn", "n", GraphemeType.REGULAR),
                G("y", "ee", GraphemeType.REGULAR)
            )),
            W("make", "Let's make it.", false, listOf(
                G("m", "m", GraphemeType.REGULAR),
                G("a", "ae", GraphemeType.REGULAR),
                G("k", "k", GraphemeType.REGULAR),
                G("e", "", GraphemeType.SILENT)
            )),
            W("blue", "The blue sky.", false, listOf(
                G("b", "b", GraphemeType.REGULAR),
                G("l", "l", GraphemeType.REGULAR),
                G("ue", "oo", GraphemeType.REGULAR)
            )),
            W("little", "A little star.", false, listOf(
                G("l", "l", GraphemeType.REGULAR),
                G("i", "i", GraphemeType.REGULAR),
                G("tt", "t", GraphemeType.REGULAR),
                G("le", "ul", GraphemeType.REGULAR)
            )),
            W("yellow", "The yellow sun.", false, listOf(
                G("y", "y", GraphemeType.REGULAR),
                G("e", "e", GraphemeType.REGULAR),
                G("ll", "l", GraphemeType.REGULAR),
                G("ow", "oe", GraphemeType.REGULAR)
            )),
            W("is", "It is fun.", false, listOf(
                G("i", "i", GraphemeType.REGULAR),
                G("s", "z", GraphemeType.HEART)
            )),
            W("find", "Can you find it?", false, listOf(
                G("f", "f", GraphemeType.REGULAR),
                G("i", "ie", GraphemeType.HEART),
                G("n", "n", GraphemeType.REGULAR),
                G("d", "d", GraphemeType.REGULAR)
            )),
            W("a", "a star", false, listOf(
                G("a", "uh", GraphemeType.HEART)
            )),
            W("I", "I can see!", false, listOf(
                G("I", "ie", GraphemeType.HEART)
            )),
            W("the", "Look at the moon!", false, listOf(
                G("th", "thv", GraphemeType.REGULAR),
                G("e", "uh", GraphemeType.HEART)
            )),
            W("to", "Go to bed.", false, listOf(
                G("t", "t", GraphemeType.REGULAR),
                G("o", "oo", GraphemeType.HEART)
            )),
            W("you", "I see you!", false, listOf(
                G("y", "y", GraphemeType.REGULAR),
                G("ou", "oo", GraphemeType.HEART)
            )),
            W("said", "She said hi.", false, listOf(
                G("s", "s", GraphemeType.REGULAR),
                G("ai", "e", GraphemeType.HEART),
                G("d", "d", GraphemeType.REGULAR)
            )),
            W("here", "Come here!", false, listOf(
                G("h", "h", GraphemeType.REGULAR),
                G("ere", "eer", GraphemeType.HEART)
            )),
            W("come", "Come and play.", false, listOf(
                G("c", "k", GraphemeType.REGULAR),
                G("o", "u", GraphemeType.HEART),
                G("m", "m", GraphemeType.REGULAR),
                G("e", "", GraphemeType.SILENT)
            )),
            W("where", "Where is it?", false, listOf(
                G("wh", "w", GraphemeType.REGULAR),
                G("ere", "air", GraphemeType.HEART)
            )),
            W("away", "Run away!", false, listOf(
                G("a", "uh", GraphemeType.HEART),
                G("w", "w", GraphemeType.REGULAR),
                G("ay", "ae", GraphemeType.REGULAR)
            )),
            W("two", "I have two.", false, listOf(
                G("t", "t", GraphemeType.REGULAR),
                G("w", "", GraphemeType.SILENT),
                G("o", "oo", GraphemeType.HEART)
            )),
            W("one", "Just one.", false, listOf(
                G("o", "w", GraphemeType.HEART),
                G("n", "n", GraphemeType.REGULAR),
                G("e", "u", GraphemeType.HEART)
            ))
        )

        for (word in words) {
            // Positional arguments: an unlocked word gets now and 1 where a locked word gets 0L
            // and 0, and every word gets the same 2.5f.
            dao.insertSightWord(SightWordEntity(
                word.id,
                word.ctx,
                word.unlocked,
                if (word.unlocked) now else 0L,
                if (word.unlocked) 1 else 0,
                2.5f
            ))

            // The list index becomes orderIndex, so reordering a word's graphemes changes how
            // they are read back.
            val graphemes = word.gs.mapIndexed { index, spec ->
                GraphemeEntity(
                    wordId = word.id,
                    orderIndex = index,
                    text = spec.text,
                    phonemeSound = spec.key,
                    type = spec.type.name
                )
            }
            // Each word's graphemes are inserted right after its own sight word row.
            dao.insertGraphemes(graphemes)
        }

        // Of the eight PA activities, only RHYME and INITIAL_SOUND start ACTIVE. BLENDING starts
        // LOCKED, and evaluateSightWordUnlocks unlocks nothing until BLENDING reads as MASTERED.
        dao.insertPaActivityState(PaActivityStateEntity("RHYME", "ACTIVE"))
        dao.insertPaActivityState(PaActivityStateEntity("SYLLABLE_CLAP", "LOCKED"))
        dao.insertPaActivityState(PaActivityStateEntity("INITIAL_SOUND", "ACTIVE"))
        dao.insertPaActivityState(PaActivityStateEntity("FINAL_SOUND", "LOCKED"))
        dao.insertPaActivityState(PaActivityStateEntity("MEDIAL_SOUND", "LOCKED"))
        dao.insertPaActivityState(PaActivityStateEntity("BLENDING", "LOCKED"))
        dao.insertPaActivityState(PaActivityStateEntity("SEGMENTING_ELKONIN", "LOCKED"))
        dao.insertPaActivityState(PaActivityStateEntity("MANIPULATION", "LOCKED"))

        // Starter sounds begin ACTIVE, not MASTERED, so after a fresh seed no word beyond in, it
        // and up is unlocked until attempts are recorded.
        val defaultPhonemes = listOf("s", "a", "t", "p", "i", "n").map {
            PhonemeMasteryEntity(
                phonemeSound = it,
                status = "ACTIVE"
            )
        }
        dao.insertPhonemeMasteries(defaultPhonemes)

        // Rhyme content is written last in the full reseed, so that path also leaves rhyme rows in
        // place for the next rhyme check.
        seedRhymeContent()
    }

    /**
     * Used only by the rhyme repair path; it writes no words, graphemes, activity states or
     * masteries.
     */
    private suspend fun seedPaContentOnly() {
        seedRhymeContent()
    }

    private suspend fun seedRhymeContent() {
        // Fifteen rows with ids rhyme_1 to rhyme_15, all of type RHYME and all ending with false.
        // Each row passes a rhyme ending, then three words each followed by an emoji string, then
        // a hint sentence. Every string argument is non-empty.
        dao.insertPaContents(listOf(
            PaContentEntity("rhyme_1", "RHYME", "at", "cat", "\uD83D\uDC08", "hat", "\uD83C\uDFA9", "dog", "\uD83D\uDC15", "Dog ends with -og. We need a word that ends with -at, like h-at.", false),
            PaContentEntity("rhyme_2", "RHYME", "og", "dog", "\uD83D\uDC36", "log", "\uD83E\uDEB5", "cat", "\uD83D\uDC31", "Cat ends with -at. We need a word that ends with -og, like l-og.", false),
            PaContentEntity("rhyme_3", "RHYME", "ig", "pig", "\uD83D\uDC37", "wig", "\uD83D\uDC87", "cow", "\uD83D\uDC04", "Cow ends with -ow. We need a word that ends with -ig, like w-ig.", false),
            PaContentEntity("rhyme_4", "RHYME", "ed", "bed", "\uD83D\uDECF\uFE0F", "red", "\uD83D\uDD34", "sun", "\u2600\uFE0F", "Sun ends with -un. We need a word that ends with -ed, like r-ed.", false),
            PaContentEntity("rhyme_5", "RHYME", "un", "sun", "\u2600\uFE0F", "bun", "\uD83C\uDF5E", "moon", "\uD83C\uDF19", "Moon ends with -oon. We need a word that ends with -un, like b-un.", false),
            PaContentEntity("rhyme_6", "RHYME", "ee", "bee", "\uD83D\uDC1D", "tree", "\uD83C\uDF33", "fish", "\uD83D\uDC1F", "Fish ends with -ish. We need a word that ends with -ee, like tr-ee.", false),
            PaContentEntity("rhyme_7", "RHYME", "ouse", "mouse", "\uD83D\uDC2D", "house", "\uD83C\uDFE0", "cat", "\uD83D\uDC08", "Cat ends with -at. We need a word that ends with -ouse, like h-ouse.", false),
            PaContentEntity("rhyme_8", "RHYME", "oat", "goat", "\uD83D\uDC10", "boat", "\uD83D\uDEE5\uFE0F", "car", "\uD83D\uDE97", "Car ends with -ar. We need a word that ends with -oat, like b-oat.", false),
            PaContentEntity("rhyme_9", "RHYME", "ar", "star", "\u2B50", "car", "\uD83D\uDE97", "moon", "\uD83C\uDF19", "Moon ends with -oon. We need a word that ends with -ar, like c-ar.", false),
            PaContentEntity("rhyme_10", "RHYME", "at", "rat", "\uD83D\uDC00", "bat", "\uD83E\uDD87", "dog", "\uD83D\uDC36", "Dog ends with -og. We need a word that ends with -at, like b-at.", false),
            PaContentEntity("rhyme_11", "RHYME", "ake", "cake", "\uD83C\uDF70", "snake", "\uD83D\uDC0D", "apple", "\uD83C\uDF4E", "Apple ends with -le. We need a word that ends with -ake, like sn-ake.", false),
            PaContentEntity("rhyme_12", "RHYME", "ail", "snail", "\uD83D\uDC0C", "pail", "\uD83E\uDEA3", "bee", "\uD83D\uDC1D", "Bee ends with -ee. We need a word that ends with -ail, like p-ail.", false),
            PaContentEntity("rhyme_13", "RHYME", "orn", "corn", "\uD83C\uDF3D", "horn", "\uD83D\uDCEF", "banana", "\uD83C\uDF4C", "Banana ends with -na. We need a word that ends with -orn, like h-orn.", false),
            PaContentEntity("rhyme_14", "RHYME", "ell", "bell", "\uD83D\uDECE\uFE0F", "shell", "\uD83D\uDC1A", "bird", "\uD83D\uDC26", "Bird ends with -ird. We need a word that ends with -ell, like sh-ell.", false),
            PaContentEntity("rhyme_15", "RHYME", "ock", "sock", "\uD83E\uDDE6", "rock", "\uD83E\uDEA8", "key", "\uD83D\uDD11", "Key ends with -ee. We need a word that ends with -ock, like r-ock.", false),
        ))
    }

    /**
     * Looks only at locked words, so it never relocks anything, and repeated calls act only on
     * words that are still locked.
     */
    suspend fun evaluateSightWordUnlocks() = withContext(Dispatchers.IO) {
        // Keyed by phonemeSound so each grapheme's key is looked up directly. A sound with no
        // mastery row counts as not mastered.
        val masteries = dao.getAllPhonemeMasteries().associateBy { it.phonemeSound }
        val lockedWords = dao.getLockedSightWordsWithGraphemes()
        val blendingState = dao.getPaActivityState("BLENDING")
        // A missing BLENDING row gives null here, which counts as not mastered, so no word
        // unlocks.
        val isBlendingMastered = blendingState?.paStatus == PaStatus.MASTERED

        for (wordData in lockedWords) {
            // HEART and SILENT graphemes are left out of the check. Example: is has a regular i
            // and a heart s, so mastering the i sound, with blending mastered, is enough to unlock
            // it.
            val regularGraphemes = wordData.graphemes.filter { it.graphemeType == GraphemeType.REGULAR }
            val allPhonemesMastered = regularGraphemes.all { masteries[it.phonemeSound]?.paStatus == PaStatus.MASTERED }

            // The isNotEmpty check is needed because all() returns true on an empty list. Without
            // it, words made only of heart graphemes, such as a and I, would unlock as soon as
            // blending is mastered. With it, those words never unlock through this method.
            if (allPhonemesMastered && regularGraphemes.isNotEmpty() && isBlendingMastered) {
                dao.updateWordUnlockStatus(wordData.sightWord.wordId, true)
            }
        }
    }

    /**
     * requiredConsecutiveCorrect defaults to 4 correct answers in a row. An unknown sound starts
     * from a new entity built with only its sound and "ACTIVE", and it is written on its first
     * attempt.
     */
    suspend fun recordPhonemeAttempt(phonemeSound: String, isCorrect: Boolean, requiredConsecutiveCorrect: Int = 4) = withContext(Dispatchers.IO) {
        val allMasteries = dao.getAllPhonemeMasteries()
        val existing = allMasteries.find { it.phonemeSound == phonemeSound }
            ?: PhonemeMasteryEntity(phonemeSound, "ACTIVE")

        // Mastery is final: once a sound is MASTERED, later attempts, right or wrong, write
        // nothing.
        if (existing.paStatus == PaStatus.MASTERED) return@withContext

        if (!isCorrect) {
            // A wrong answer resets the streak to 0 and keeps the current status.
            dao.insertPhonemeMastery(existing.copy(consecutiveCorrectCount = 0))
            return@withContext
        }

        val newConsCount = existing.consecutiveCorrectCount + 1
        // Example with the default of 4: a streak of 3 plus this correct answer gives 4 >= 4, so
        // the status becomes MASTERED. A streak of 1 gives 2, and the existing status is kept.
        val newStatus = if (newConsCount >= requiredConsecutiveCorrect) "MASTERED" else existing.status

        dao.insertPhonemeMastery(existing.copy(status = newStatus, consecutiveCorrectCount = newConsCount))

        // Unlocks are checked only when this call turns the sound to MASTERED, not on every
        // correct answer.
        if (newStatus == "MASTERED") {
            // Runs after the updated mastery row has been written above, so the unlock check reads
            // the new MASTERED status.
            evaluateSightWordUnlocks()
        }
    }
}
