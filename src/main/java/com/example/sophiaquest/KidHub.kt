/*
 * Navigation key with no arguments; as a data object, every reference to it compares equal.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object KidHub : NavKey
