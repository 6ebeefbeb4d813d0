package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Navigation key for the kid flow that introduces a single word, identified by [wordId].
 */
@Serializable
data class KidMeetTheWord(val wordId: String) : NavKey
