/*
 * Function object that fails for every key, throwing IllegalStateException naming it.
 */
package com.example.sophiaquest

object MainNavigationUnknownScreen : (Any?) -> Nothing {
    override fun invoke(key: Any?) = throw IllegalStateException("Unknown screen $key")
}
