/*
 * Function object that maps any key to whatever defaultContentKey returns for it.
 */
package com.example.sophiaquest

object MainNavigationContentKey8 : (Any) -> Any {
    override fun invoke(p1: Any): Any = defaultContentKey(p1)
}
