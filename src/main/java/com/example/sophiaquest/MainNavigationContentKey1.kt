package com.example.sophiaquest

/**
 * Passes the key through defaultContentKey unchanged.
 */
public object MainNavigationContentKey1 : (Any) -> Any {
    override fun invoke(it: Any) = defaultContentKey(it)
}

/** The library's defaultContentKey, which is internal to it: a key's content key is its string form. */
internal fun defaultContentKey(key: Any): Any = key.toString()
