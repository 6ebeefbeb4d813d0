/*
 * Wraps a boolean collector to take nullable modules: a module whose isEnabled is true emits true,
 * and null emits false.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.FlowCollector

class ModuleEnabledCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<AppModule?> {
    override suspend fun emit(value: AppModule?) {
        collector.emit(value?.isEnabled == true)
    }
}
