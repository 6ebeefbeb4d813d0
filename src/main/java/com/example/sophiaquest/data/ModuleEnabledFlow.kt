/*
 * Maps a nullable module flow to booleans; each collect call collects the source through a new
 * ModuleEnabledCollector wrapper.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ModuleEnabledFlow(
    private val flow: Flow<AppModule?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(ModuleEnabledCollector(collector))
    }
}
