package com.example.sophiaquest.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** A pending restore (JSON), or null when none is stored. */
val SophiaQuestRepository.pendingRestoreJson: Flow<String?>
    get() = setting(KEY_PENDING_RESTORE).map { it?.value }
