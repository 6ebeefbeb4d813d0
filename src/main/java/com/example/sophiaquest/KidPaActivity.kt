/*
 * Navigation key with no arguments; being a data object gives it equals, hashCode and a readable
 * toString.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object KidPaActivity : NavKey
