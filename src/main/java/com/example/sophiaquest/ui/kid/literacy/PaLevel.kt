/*
 * Describes one level as a prompt word and emoji paired with a correct target and a distractor,
 * each with its own emoji.
 */
package com.example.sophiaquest.ui.kid.literacy

data class PaLevel(
    val promptWord: String,
    val promptEmoji: String,
    val correctTarget: String,
    val correctEmoji: String,
    val distractorWord: String,
    val distractorEmoji: String,
    val phonicsHint: String,
    val isLeftTarget: Boolean,
    val isAudioOnly: Boolean = false,
    val targetSound: String = ""
)
