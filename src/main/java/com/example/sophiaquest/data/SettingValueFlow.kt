/*
 * Exposes a Setting flow as a string flow, one output per upstream emission, falling back to
 * defaultValue.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingValueFlow(
    private val upstream: Flow<Setting?>,
    private val defaultValue: String,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SettingValueCollector(collector, defaultValue))
    }
}
