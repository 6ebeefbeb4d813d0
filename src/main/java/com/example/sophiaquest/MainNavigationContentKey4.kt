/*
 * Delegates each key to defaultContentKey, returning the key's string form.
 */
package com.example.sophiaquest

public object MainNavigationContentKey4 : (Any) -> Any {
    override fun invoke(it: Any) = defaultContentKey(it)
}
