package com.example.sophiaquest.ui.kid.literacy

/**
 * One entry in a phoneme naming script: the grapheme key, its written letters,
 * the anchor word, and the guidance text shown for it.
 */
data class PhonemeScriptEntry(
    val key: String,
    val letters: String,
    val anchorWord: String,
    val guidance: String,
    val core: Boolean = false
)
