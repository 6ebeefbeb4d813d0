package com.example.sophiaquest.data

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emet la valeur du reglage, ou la valeur par defaut si le reglage ou sa valeur manque.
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
