package com.example.sophiaquest.ui.kid.literacy

/**
 * Resolves a grapheme's stored phoneme sound into either a short spoken sound token
 * or, in detailed mode, an anchor-word sentence describing the sound.
 */
object PhonemePronouncer {

    /** Anchor words used for the detailed, plain-language sound descriptions. */
    private val anchorWords = mapOf(
        "a" to "apple", "e" to "egg", "i" to "igloo", "o" to "octopus",
        "u" to "umbrella", "uu" to "book", "uh" to "banana", "ae" to "cake",
        "ee" to "bee", "ie" to "kite", "oe" to "boat", "oo" to "moon",
        "ow" to "cow", "ar" to "car", "or" to "corn", "er" to "her",
        "air" to "chair", "eer" to "deer",
        "b" to "ball", "k" to "kite", "d" to "dog", "f" to "fish", "g" to "goat",
        "h" to "hat", "j" to "jam", "l" to "lion", "m" to "moon", "n" to "net",
        "p" to "pig", "r" to "rabbit", "s" to "sun", "t" to "top", "v" to "van",
        "w" to "web", "y" to "yo-yo", "z" to "zipper",
        "th" to "thumb", "thv" to "feather", "sh" to "ship", "ch" to "chip",
        "ng" to "ring", "ul" to "apple"
    )

    /**
     * Short spoken sound tokens, keyed by the stored phoneme sound.
     * Unknown sounds fall back to the sound itself.
     */
    private val soundTokens = mapOf(
        // Vowels
        "a" to "ah", "e" to "eh", "i" to "ih", "o" to "oh", "u" to "uh", "uu" to "oo",
        "uh" to "uh", "ae" to "ay", "ee" to "ee", "ie" to "eye", "oe" to "oh",
        "oo" to "oo", "ow" to "ow",
        // R-colored vowels
        "ar" to "ar", "or" to "or", "er" to "er", "air" to "air", "eer" to "eer",
        // Consonants
        "b" to "buh", "k" to "kuh", "d" to "duh", "f" to "fff", "g" to "guh",
        "h" to "huh", "j" to "juh", "l" to "lll", "m" to "mmm", "n" to "nnn",
        "p" to "puh", "r" to "rrr", "s" to "sss", "t" to "tuh", "v" to "vvv",
        "w" to "wuh", "y" to "yuh", "z" to "zzz",
        "th" to "th", "thv" to "th",
        "sh" to "shh", "ch" to "ch", "ng" to "ng", "ul" to "ul"
    )

    /**
     * Returns the spoken phoneme for [graphemeText] given its stored [phonemeSound].
     * When [isDetailed], returns an anchor-word description; otherwise the sound token.
     */
    fun getSpokenPhoneme(graphemeText: String, phonemeSound: String, isDetailed: Boolean = false): String {
        // Lowercasing and trimming make " SH " and "sh" resolve to the same token, so both maps
        // must be keyed in lowercase with no surrounding spaces.
        val key = phonemeSound.lowercase().trim()
        // A blank or whitespace-only sound yields an empty string in both modes rather than a
        // sentence naming the grapheme.
        if (key.isEmpty()) return ""

        // An unmapped sound is spoken as written, so "xyz" comes back as "xyz" rather than
        // failing.
        val token = soundTokens[key] ?: key
        // Plain mode never touches the anchor words; "b" simply returns "buh".
        if (!isDetailed) return token

        // Anchor word if known, else a generic pattern naming the grapheme.
        val anchor = anchorWords[key]
        // A sound with a token but no anchor word falls back to naming the grapheme, e.g. "qu
        // makes the qu sound."
        return if (anchor != null) {
            // Only the first character is capitalised, so "yo-yo" becomes "Yo-yo has the yuh
            // sound."
            val capAnchor = anchor.replaceFirstChar { it.uppercase() }
            "$capAnchor has the $token sound."
        } else {
            "$graphemeText makes the $token sound."
        }
    }
}
