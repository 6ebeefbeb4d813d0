/*
 * A zero-cost Int wrapper for cents. Arithmetic works on the raw Int, so sums that exceed the Int
 * range wrap around.
 */
package com.example.sophiaquest.data

@JvmInline
value class SignedCents(val value: Int) {
    operator fun plus(other: SignedCents): SignedCents = SignedCents(value + other.value)
    operator fun minus(other: SignedCents): SignedCents = SignedCents(value - other.value)
    /**
     * Defining this operator lets callers compare two amounts with <, >, <= and >=.
     */
    operator fun compareTo(other: SignedCents): Int = value.compareTo(other.value)
}
