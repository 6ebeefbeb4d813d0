/*
 * Marks a pending completion APPROVED while holding ledgerMutex, and keeps the task's reward so it
 * can be posted as a commission after the lock is released.
 */
package com.example.sophiaquest.data

import kotlinx.coroutines.sync.withLock

suspend fun SophiaQuestRepository.approveCompletionTransaction(completionId: Long) {
    var commissionToPost: ApprovedCommission? = null
    ledgerMutex.withLock {
        val completion = dao.getCompletionById(completionId)
        // A missing or already approved completion is left alone, so a repeat call posts no second
        // commission.
        if (completion != null && completion.status == "PENDING_APPROVAL") {
            val approvedCompletion = completion.copy(status = "APPROVED")
            dao.insertCompletion(approvedCompletion)

            val task = dao.getTaskById(completion.taskId)
            // If no task is found, the completion stays approved but nothing is posted.
            if (task != null) {
                commissionToPost = ApprovedCommission(
                    completionId = completionId,
                    rewardCents = task.rewardCents
                )
            }
        }
    }
    // Posted outside the lock
    val commission = commissionToPost
    if (commission != null) {
        postCommission(commission)
    }
}
