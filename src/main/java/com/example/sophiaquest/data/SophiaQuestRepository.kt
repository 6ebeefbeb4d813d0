package com.example.sophiaquest.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// ── Repository ──

class SophiaQuestRepository(private val dao: SophiaQuestDao) {

    private val starMutex = Mutex()
    private val ledgerMutex = Mutex()

    /**
     * Returns the stars awarded: 0 for an unknown task, for an extra job, when the date is already
     * completed, or when the schedule withholds stars.
     */
    suspend fun completeTask(taskId: Long, date: String, autoApprove: Boolean): Int = runTransaction {
        val task = dao.getTaskById(taskId) ?: return@runTransaction 0
        if (task.isExtraJob()) {
            var newCompletionId: Long? = null
            var approved = false
            // The existence check and the insert share one lock, so concurrent calls for the same
            // task and date insert at most one completion.
            ledgerMutex.withLock {
                val existing = dao.getCompletion(taskId, date)
                if (existing != null) return@withLock
                val status = if (autoApprove) "APPROVED" else "PENDING_APPROVAL"
                val completion = TaskCompletion(
                    taskId = taskId,
                    completionDate = date,
                    completionType = "COMMISSION",
                    status = status,
                    starsEarned = 0
                )
                newCompletionId = dao.insertCompletion(completion)
                approved = autoApprove
            }
            // The commission is posted after the ledger lock has been released
            if (approved) newCompletionId?.let { postCommission(ApprovedCommission(it, task.rewardCents)) }
            return@runTransaction 0
        }

        starMutex.withLock {
            // Check if already completed on this date
            val existing = dao.getCompletion(taskId, date)
            if (existing != null) return@withLock 0

            val cal = Calendar.getInstance().apply {
                // An unparseable date falls back to today's day of year, while the completion
                // still stores the given string.
                time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date) ?: Date()
            }
            val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)

            // Days 4, 8, 12 pay under NOW_AND_THEN; days 3, 6, 9 pay nothing under MOST_DAYS.
            val starReward = when (task.reinforcementSchedule) {
                "CONTINUOUS" -> task.starReward
                "NOW_AND_THEN" -> if (dayOfYear % 4 == 0) task.starReward else 0
                "MOST_DAYS" -> if (dayOfYear % 3 != 0) task.starReward else 0
                "ON_HER_OWN" -> 0
                else -> task.starReward
            }

            // A progress record is resolved only when stars will be awarded, so zero-star
            // completions carry no progress id.
            val progress = if (starReward > 0) resolveAwardDragonNoLock() else null

            val completion = TaskCompletion(
                taskId = taskId,
                completionDate = date,
                completionType = "ROUTINE",
                status = "COMPLETED",
                starsEarned = starReward,
                dragonProgressId = progress?.id
            )
            dao.insertCompletion(completion)

            if (starReward > 0 && progress != null) {
                awardStarsToDragon(progress, starReward)
            }
            starReward
        }
    }

}
