/*
 * Serializable navigation key with no parameters, shared as a single instance.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object KidSightWordPractice : NavKey
