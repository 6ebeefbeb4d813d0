package com.example.sophiaquest.data

/**
 * Maps each upstream value, including null, to a Boolean one to one, so downstream sees
 * exactly as many emissions as upstream.
 */
private class RoutineLayerEnabledFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<String?>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(
            object : kotlinx.coroutines.flow.FlowCollector<String?> {
                override suspend fun emit(value: String?) {
                    collector.emit(value == "true")
                }
            },
        )
    }
}
