package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The stored backup (JSON), or null when none is stored. */
val SophiaQuestRepository.backupJson: Flow<String?>
    get() = setting(KEY_BACKUP).map { it?.value }
