package com.example.sophiaquest.data

/**
 * Maps each upstream JSON value, including null, to a Boolean one to one, so downstream sees
 * exactly as many emissions as upstream.
 */
private class RoutineLayerEnabledFlow(
    private val upstream: kotlinx.coroutines.flow.Flow<JsonElement?>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        upstream.collect(
            object : kotlinx.coroutines.flow.FlowCollector<JsonElement?> {
                override suspend fun emit(value: JsonElement?) {
                    collector.emit(value.readBooleanFeature())
                }
            },
        )
    }
}
