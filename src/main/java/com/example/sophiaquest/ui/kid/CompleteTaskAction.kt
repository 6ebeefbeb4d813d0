/*
 * Marks the fixed task as completed through the repository when complete() is awaited, passing
 * today's date string and true.
 */
package com.example.sophiaquest.ui.kid

import com.example.sophiaquest.data.SophiaQuestRepository

class CompleteTaskAction(
    private val repository: SophiaQuestRepository,
    private val taskId: Long
) {
    suspend fun complete() {
        repository.completeTask(
            taskId,
            SophiaQuestRepository.getCurrentDateString(),
            true
        )
    }
}
