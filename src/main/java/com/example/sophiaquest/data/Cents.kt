/*
 * Non-negative cent amount supporting addition, subtraction and comparison.
 */
package com.example.sophiaquest.data

@JvmInline
value class Cents(val value: Int) {
    init {
        require(value >= 0) { "Cents cannot be negative" }
    }

    operator fun plus(other: Cents) = Cents(this.value + other.value)
    /**
     * 3 minus 5 gives -2, so init throws.
     */
    operator fun minus(other: Cents) = Cents(this.value - other.value)
    operator fun compareTo(other: Cents) = this.value.compareTo(other.value)
}
