/*
 * Serializable singleton NavKey, so back-stack entries for it can be saved and restored.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object KidJars : NavKey
