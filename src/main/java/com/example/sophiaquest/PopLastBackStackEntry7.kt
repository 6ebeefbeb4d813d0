/*
 * Suspending pop of the last back-stack entry, doing nothing when empty.
 */
package com.example.sophiaquest

import androidx.navigation3.runtime.NavBackStack
import androidx.navigation3.runtime.NavKey

internal suspend fun NavBackStack<NavKey>.popLastBackStackEntry7() {
    removeLastOrNull()
}
