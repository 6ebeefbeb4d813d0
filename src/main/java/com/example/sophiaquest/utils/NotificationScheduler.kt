package com.example.sophiaquest.utils

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/**
 * Keeps one periodic ReminderWorker job per reminder type: the daily one every day, the weekly one
 * every seven days. Turning a type on keeps a schedule that already runs; turning it off cancels it.
 */
object NotificationScheduler {
    /**
     * One call sets both reminder types, so each is kept or cancelled to match the switches it is
     * given.
     */
    fun scheduleReminders(context: Context, daily: Boolean, weekly: Boolean) {
        val workManager = WorkManager.getInstance(context)
        schedule(workManager, "DAILY", daily, 1)
        schedule(workManager, "WEEKLY", weekly, 7)
    }

    private fun schedule(workManager: WorkManager, type: String, enabled: Boolean, days: Long) {
        // The same unique name is used to enqueue and to cancel, so each type has at most one job.
        val name = "reminder_$type"
        if (!enabled) {
            workManager.cancelUniqueWork(name)
            return
        }
        val request = PeriodicWorkRequestBuilder<ReminderWorker>(days, TimeUnit.DAYS)
            .setInputData(workDataOf("reminder_type" to type))
            .build()
        // KEEP leaves an enqueued job as it is, so calling this again on every settings change
        // does not restart the period.
        workManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
