/*
 * Rejects text meant for speech if it matches any of a fixed list of case-insensitive phrase
 * patterns, and returns the input unchanged when none match.
 */
package com.example.sophiaquest.utils

import kotlin.text.Regex

class TtsSanitizer {
    companion object {
        private val BANNED_PATTERNS = listOf(
            Regex("""(?i)\bgood\s+(girl|boy|kid)\b"""),
            Regex("""(?i)\b(smart|responsible|perfect)\b"""),
            Regex("""(?i)\b(have\s+to|must|should|now\s+you\s+earned\s+it|do\s+your\s+chores|earned|you\s+earned|you'll\s+get|you\s+will\s+get|if\s+you\s+do|big\s+kids)\b"""),
            Regex("""(?i)\bif\s+you\s+don't\b"""),
            Regex("""(?i)\byou\s+won't\s+get\b"""),
            Regex("""(?i)\b(better\s+than|best\s+helper|more\s+than)\b"""),
            Regex("""(?i)\b(sad|sick|hungry|crying|angry|mad|lonely|misses\s+you|waiting\s+for\s+you|say\s+goodbye|don'?t\s+you\s+want\s+to\s+feed|feed\s+me)\b""")
        )

        fun sanitize(input: String): String {
            for (pattern in BANNED_PATTERNS) {
                // Patterns are checked in list order and the first match throws, naming both the
                // input and the pattern; word boundaries keep "smartphone" from matching "smart".
                if (pattern.containsMatchIn(input)) {
                    throw IllegalArgumentException(
                        "Banned phrase detected in TTS input: '$input' (matched pattern: ${pattern.pattern})"
                    )
                }
            }
            return input
        }
    }
}
