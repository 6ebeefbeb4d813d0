/*
 * Turns an item-based key function into an index-based one; an index outside items throws.
 */
package com.example.sophiaquest.ui.kid

class JarDetailItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
