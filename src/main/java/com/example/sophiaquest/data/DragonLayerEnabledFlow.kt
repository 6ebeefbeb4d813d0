/*
 * Maps a nullable string flow to booleans; each collect call collects the source once more through
 * a new DragonLayerEnabledCollector wrapper.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DragonLayerEnabledFlow(
    private val flow: Flow<String?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DragonLayerEnabledCollector(collector))
    }
}
