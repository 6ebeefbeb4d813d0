/*
 * Posts one reminder notification per run of this WorkManager worker. doWork reads the reminder
 * type, and sendNotification ensures the channel exists, builds a tap intent to MainActivity and
 * posts with wording and an ID chosen by the type.
 */
package com.example.sophiaquest.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.sophiaquest.MainActivity

class ReminderWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        // A missing key falls back to DAILY, and any value other than exactly "WEEKLY" gets the
        // daily text and ID.
        val type = inputData.getString("reminder_type") ?: "DAILY"
        sendNotification(type)
        return Result.success()
    }

    private fun sendNotification(type: String) {
        val channelId = "sophia_quest_reminders"
        val channelName = "Sophia's Quest Reminders"
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels exist only from API 26, and re-creating an existing one on each run leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Gentle daily routine and weekly jar check reminders"
            }
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(applicationContext, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK }
        // Request code 0 with FLAG_UPDATE_CURRENT makes both reminder types share one
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(applicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val title = if (type == "WEEKLY") "Weekly Jar Check 🪙" else "Sophia's Quest 🐉"
        val text = if (type == "WEEKLY") "Let's count our coins and reconcile our savings!" else "Time for daily chores and earning stars!"

        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        try {
            // Distinct IDs let a weekly and a daily notification show together, while a repeat of
            // the same type replaces the earlier one; a SecurityException is only printed and
            // doWork still returns success.
            notificationManager.notify(if (type == "WEEKLY") 1002 else 1001, builder.build())
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }
}
