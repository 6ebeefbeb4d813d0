/*
 * Navigation key with no arguments, serializable so a back stack holding it can be saved.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object KidDragonSky : NavKey
