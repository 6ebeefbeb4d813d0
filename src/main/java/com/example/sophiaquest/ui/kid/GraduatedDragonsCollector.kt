/*
 * Passes each emitted hatch-progress list downstream with only the entries whose status equals
 * GRADUATED.
 */
package com.example.sophiaquest.ui.kid

import com.example.sophiaquest.data.DragonHatchProgress
import kotlinx.coroutines.flow.FlowCollector

class GraduatedDragonsCollector(
    private val downstream: FlowCollector<List<DragonHatchProgress>>
) : FlowCollector<List<DragonHatchProgress>> {
    override suspend fun emit(value: List<DragonHatchProgress>) {
        // An empty result is still emitted, and kept entries stay in their original order.
        downstream.emit(value.filter { it.status == "GRADUATED" })
    }
}
