package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The persisted AR alignment uniform scale (default `1`). */
val SophiaQuestRepository.arOffsetScale: Flow<Float>
    get() = arOffsetScaleText.map { it.toFloatOrNull() ?: 1f }
