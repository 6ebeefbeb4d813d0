package com.example.sophiaquest.space.ui.home

import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.space.audio.ScriptKey

// A navigation destination: the emoji and label shown for it, the nav key it
// opens (null when it has none) and the script spoken for it.
internal class Destination(
    val emoji: String,
    val label: String,
    val navKey: NavKey?,
    val script: ScriptKey,
)
