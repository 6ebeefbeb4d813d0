/*
 * Pairs an emoji string with a text label as one preset.
 */
package com.example.sophiaquest.ui.kid

data class PresetItem(val emoji: String, val label: String)
