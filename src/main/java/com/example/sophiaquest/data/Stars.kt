/*
 * Wraps a star count that must never be negative, with addition, subtraction and ordering on the
 * wrapped integer.
 */
package com.example.sophiaquest.data

@JvmInline
value class Stars(val value: Int) {
    init {
        require(value >= 0) { "Stars count cannot be negative" }
    }

    operator fun plus(other: Stars) = Stars(this.value + other.value)
    /**
     * Subtracting a larger count fails the init check: Stars(2) - Stars(5) throws
     * IllegalArgumentException.
     */
    operator fun minus(other: Stars) = Stars(this.value - other.value)
    operator fun compareTo(other: Stars) = this.value.compareTo(other.value)
}
