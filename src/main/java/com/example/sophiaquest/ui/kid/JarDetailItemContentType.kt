/*
 * Turns an item-based content-type function into an index-based one, looking up the item in items
 * before calling contentType.
 */
package com.example.sophiaquest.ui.kid

class JarDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
