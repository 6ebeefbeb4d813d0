package com.example.sophiaquest.data

import kotlinx.coroutines.sync.withLock

private class RejectCompletionTransaction(
    private val repository: SophiaQuestRepository,
    private val completionId: Long,
) {
    suspend operator fun invoke() {
        // Holding the ledger lock makes the read, status check and write one step, so a concurrent
        // change cannot slip between them.
        repository.ledgerMutex.withLock {
            val completion = repository.dao.getCompletionById(completionId)
            // Only completions still awaiting approval can be rejected.
            if (completion != null && completion.status == "PENDING_APPROVAL") {
                // Writes the copy under the same id, replacing the pending row.
                repository.dao.insertCompletion(completion.copy(status = "REJECTED"))
            }
        }
    }
}

/** Rejects an extra job that waits for approval; nothing is posted to the jars. */
suspend fun SophiaQuestRepository.rejectCompletionTransaction(completionId: Long) =
    RejectCompletionTransaction(this, completionId)()
