/*
 * Wraps a boolean collector so it accepts strings: only exactly "true" emits true, while null or
 * other text emits false.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.FlowCollector

class MusicEnabledCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        collector.emit(value == "true")
    }
}
