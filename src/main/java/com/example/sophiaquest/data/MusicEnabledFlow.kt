/*
 * Maps a nullable string flow to booleans; each collect call collects the source through a new
 * MusicEnabledCollector wrapper.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MusicEnabledFlow(
    private val flow: Flow<String?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(MusicEnabledCollector(collector))
    }
}
