/*
 * Serializable singleton navigation key with no arguments, so every reference is equal.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object SpaceHome : NavKey
