package com.example.sophiaquest.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * A missing balance counts as zero; a negative balance means the ledger is inconsistent.
 */
class JarBalanceCollector(
    private val downstream: FlowCollector<Cents>,
    private val jarType: String,
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // A missing balance counts as zero, so a null and an empty jar both emit Cents(0).
        val cents = value ?: 0
        // A negative balance throws IllegalArgumentException, ending the collection instead of
        // emitting.
        require(cents >= 0) { "Ledger integrity error: $jarType balance negative ($cents)" }
        downstream.emit(Cents(cents))
    }
}
