package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 * Navigation key for the tooth-brushing timer of one chore, identified by [taskId].
 */
@Serializable
data class KidToothbrushing(val taskId: Long) : NavKey
