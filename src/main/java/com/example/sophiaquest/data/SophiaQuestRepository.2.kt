package com.example.sophiaquest.data

import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.withLock

class SophiaQuestRepository {

    // Reverses a task completion: regular tasks give back their dragon stars,
    // approved extra jobs get an offsetting spend entry in the ledger.
    suspend fun undoCompletion(taskId: Long, date: String) {
        runTransaction {
            val task = dao.getTaskById(taskId) ?: return@runTransaction
            if (!task.isExtraJob) {
                starMutex.withLock {
                    // Read under the lock so the deducted stars match the row deleted below; with
                    // no completion, nothing changes.
                    val completion = dao.getCompletion(taskId, date) ?: return@runTransaction
                    if (completion.starsAwarded > 0) {
                        val progressList = dao.getAllDragonProgress().firstOrNull() ?: emptyList()
                        // If the credited dragon is missing, the fallback dragon loses the stars;
                        // with no dragon at all, only the completion is deleted.
                        val progress = progressList.find { it.id == completion.awardedToDragonId }
                            ?: resolveAwardDragonNoLock()
                        if (progress != null) {
                            deductStarsFromDragon(progress, completion.starsAwarded)
                        }
                    }
                    dao.deleteCompletion(taskId, date)
                }
            } else {
                ledgerMutex.withLock {
                    val completion = dao.getCompletion(taskId, date) ?: return@runTransaction
                    if (completion.status == "APPROVED") {
                        // The earlier ledger entry stays; this row offsets it, e.g. a 500-cent
                        // reward adds -500.
                        dao.insertLedgerEntry(
                            LedgerEntry(
                                type = "SPEND",
                                amountCents = -task.rewardCents,
                                category = "RECONCILIATION",
                                taskCompletionId = completion.id,
                                description = "Undo completed commission: ${task.title}"
                            )
                        )
                    }
                    dao.deleteCompletion(taskId, date)
                }
            }
        }
    }
}
