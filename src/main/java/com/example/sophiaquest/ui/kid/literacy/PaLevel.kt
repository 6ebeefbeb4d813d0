package com.example.sophiaquest.ui.kid.literacy

/**
 * One two-choice round: a prompt word with a correct and an incorrect target, each paired with an
 * emoji.
 */
data class PaLevel(
    val promptWord: String,
    val promptEmoji: String,
    val correctTarget: String,
    val correctEmoji: String,
    val incorrectTarget: String,
    val incorrectEmoji: String,
    val phonicsHint: String,
    val isCorrectTargetOnLeft: Boolean,
    val isAudioOnly: Boolean = false,
    val targetSound: String = ""
)
