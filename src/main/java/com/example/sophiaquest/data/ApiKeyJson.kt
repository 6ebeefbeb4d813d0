package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The persisted API keys, or an empty string when none are stored. */
val SophiaQuestRepository.apiKeyJson: Flow<String>
    get() = setting(KEY_API_KEYS).map { it?.value ?: "" }
