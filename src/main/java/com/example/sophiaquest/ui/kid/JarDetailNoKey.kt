/*
 * A key function that ignores its argument and returns null for every item.
 */
package com.example.sophiaquest.ui.kid

object JarDetailNoKey : (Any?) -> Nothing? {
    override fun invoke(i: Any?) = null
}
