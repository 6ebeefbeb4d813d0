/*
 * Cold flow that maps upstream SpaceProgress lists to id sets through StickerIdsCollector.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StickerIdsFlow(
    private val upstream: Flow<List<SpaceProgress>>,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Every collect call re-collects upstream.
        upstream.collect(StickerIdsCollector(collector))
    }
}
