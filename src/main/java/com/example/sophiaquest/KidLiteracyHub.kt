/*
 * Navigation key with a single instance and no arguments, which kotlinx serialization can encode.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
data object KidLiteracyHub : NavKey
