/*
 * Tests reminder scheduling and the reminder worker against a synchronous test WorkManager.
 * NotificationScheduler.scheduleReminders keeps the unique periodic work named reminder_DAILY and
 * reminder_WEEKLY in step with two flags. ReminderWorker, given a reminder_type input, posts that
 * type's notification under its own id.
 */
package com.example.sophiaquest.utils

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemindersTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs before each test, so every test gets a fresh WorkManager whose synchronous executor
     * applies enqueues and cancels immediately.
     */
    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    /**
     * single() fails the test if the unique name holds no work or more than one entry.
     */
    private fun reminder(type: String): WorkInfo =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("reminder_$type").get().single()

    @Test
    fun turningRemindersOnEnqueuesTheDailyAndWeeklyWorkAndTurningOneOffCancelsIt() {
        NotificationScheduler.scheduleReminders(context, daily = true, weekly = true)
        // Daily work repeats every 86,400,000 ms, and weekly work every seven times that.
        assertEquals(TimeUnit.DAYS.toMillis(1), reminder("DAILY").periodicityInfo!!.repeatIntervalMillis)
        assertEquals(TimeUnit.DAYS.toMillis(7), reminder("WEEKLY").periodicityInfo!!.repeatIntervalMillis)

        // Calling again with weekly off cancels only the weekly work and keeps the daily work
        // enqueued.
        NotificationScheduler.scheduleReminders(context, daily = true, weekly = false)
        assertEquals(WorkInfo.State.ENQUEUED, reminder("DAILY").state)
        assertEquals(WorkInfo.State.CANCELLED, reminder("WEEKLY").state)
    }

    @Test
    fun theWorkerPostsTheNotificationOfItsType() = runBlocking {
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // DAILY posts under id 1001 and WEEKLY under 1002, and each is checked through the title
        // extra of the posted notification.
        for ((type, id, title) in listOf(Triple("DAILY", 1001, "Sophia's Quest 🐉"), Triple("WEEKLY", 1002, "Weekly Jar Check 🪙"))) {
            // doWork is called directly on a built worker, which skips WorkManager scheduling
            // altogether.
            val worker = TestListenableWorkerBuilder<ReminderWorker>(context).setInputData(workDataOf("reminder_type" to type)).build()
            assertEquals(ListenableWorker.Result.success(), worker.doWork())
            assertEquals(title, notifications.getNotification(id).extras.getString(Notification.EXTRA_TITLE))
        }
    }
}
