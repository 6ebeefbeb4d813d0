/*
 * Navigation key with no arguments; every reference shares one serializable instance.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object KidDragonNook : NavKey
