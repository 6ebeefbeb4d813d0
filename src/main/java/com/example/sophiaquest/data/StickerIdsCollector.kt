/*
 * Reduces each SpaceProgress list to its id set.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.flow.FlowCollector

class StickerIdsCollector(
    private val downstream: FlowCollector<Set<String>>,
) : FlowCollector<List<SpaceProgress>> {
    override suspend fun emit(value: List<SpaceProgress>) {
        // Duplicates collapse; empty lists give empty sets.
        downstream.emit(value.map { it.id }.toSet())
    }
}
