package com.example.sophiaquest.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the setting's value, or the default value when the setting or its value is missing.
 */
class SettingValueCollector(
    private val downstream: FlowCollector<String>,
    private val defaultValue: String,
) : FlowCollector<Setting?> {
    override suspend fun emit(value: Setting?) {
        // Falls back to the default when the setting row is null or its value is null.
        downstream.emit(value?.value ?: defaultValue)
    }
}
