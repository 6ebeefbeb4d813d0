/*
 * Maps nullable balances to Cents; null becomes zero and a negative value throws.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class JarBalanceFlow(
    private val upstream: Flow<Int?>,
    private val jarType: String,
) : Flow<Cents> {
    override suspend fun collect(collector: FlowCollector<Cents>) {
        // jarType only labels that error message.
        upstream.collect(JarBalanceCollector(collector, jarType))
    }
}
