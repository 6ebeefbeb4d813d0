/*
 * Singleton NavKey carrying no data, serializable so it can be stored.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object KidToday : NavKey
