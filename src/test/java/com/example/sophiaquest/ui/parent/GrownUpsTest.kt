/*
 * Drives MainActivity's grown-ups area end to end under Robolectric. Each test seeds state through
 * the repository, the WorkManager test helper or Robolectric shadows, then acts on the Compose
 * tree. Every test starts at the hub, and open() is the shared way in: it passes through the
 * unlocked grown-ups door to the dashboard and can go on to one of its screens. find() and
 * switchIs() poll by scrolling the screen's list instead of asserting once, because rows load
 * asynchronously and may sit off-screen. The backup test routes the document picker and the
 * content resolver through shadows, so the exported bytes can be read back in the same run.
 */
package com.example.sophiaquest.ui.parent

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.sophiaquest.AppData
import com.example.sophiaquest.MainActivity
import com.example.sophiaquest.ONBOARDED
import com.example.sophiaquest.WAIT
import com.example.sophiaquest.audio.roomThenVoice
import com.example.sophiaquest.back
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.data.Task
import com.example.sophiaquest.repository
import com.example.sophiaquest.tapInList
import com.example.sophiaquest.utils.AppMusicManager
import com.example.sophiaquest.utils.PhonemeAudioStore
import com.example.sophiaquest.utils.SoundSynth
import com.example.sophiaquest.waitUntilObserved
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GrownUpsTest {

    /**
     * Kept private and wrapped by the rule chain below, so JUnit applies it only through that
     * chain.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain runs the outer AppData rule's setup before the compose rule launches MainActivity,
     * and its teardown after the activity closes, so whatever AppData seeds is in place on first
     * composition.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppData(ONBOARDED, "dragon_layer_enabled" to "true")).around(compose)

    /** From the hub through the grown-ups door (no PIN asked) to the dashboard, then to [screen]. */
    private fun open(screen: String? = null) {
        compose.waitUntilExactlyOneExists(hasText("Dragon Nook"), WAIT) // the hub's tiles have loaded and stay put
        // The tile may sit below the fold, so it is scrolled into view before the click.
        compose.onNodeWithText("Grown-ups").performScrollTo().performClick()
        // This heading shows that the dashboard opened without a PIN prompt.
        compose.waitUntilExactlyOneExists(hasText("Extra jobs to approve"), WAIT)
        if (screen != null) compose.onNodeWithText(screen).performClick()
    }

    /** Waits until the screen's list can scroll to [matcher]. */
    private fun find(matcher: SemanticsMatcher) = compose.waitUntil(WAIT) {
        // performScrollToNode throws while the scrollable list is missing or duplicated, or holds
        // no matching row yet. runCatching turns each throw into false, so waitUntil keeps
        // retrying until it succeeds or WAIT runs out.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(matcher) }.isSuccess
    }

    /** Waits until the switch [label] can be scrolled to in state [on]. */
    private fun switchIs(label: String, on: Boolean) = find(hasText(label) and isToggleable() and if (on) isOn() else isOff())

    /**
     * Reads the first emitted balance of each jar in SAVE, SPEND, GIVE order on the blocked test
     * thread; the order matters because tests compare these against ordered lists.
     */
    private fun balances(repo: SophiaQuestRepository) = runBlocking { listOf("SAVE", "SPEND", "GIVE").map { repo.getJarBalance(it).first().value } }

    @Test
    fun approvingAnExtraJobPaysTheJarsAndRejectingClearsItWithoutPay() {
        val repo = repository()
        runBlocking {
            for ((title, cents) in listOf("Wash the car" to 500, "Sweep the porch" to 300)) {
                // Each extra job is inserted and then completed with autoApprove off, so both end
                // up waiting on the dashboard for a decision.
                val id = repo.dao.insertTask(Task(title = title, iconName = "🧽", isExtraJob = true, rewardCents = cents))
                repo.completeTask(id, SophiaQuestRepository.getCurrentDateString(), autoApprove = false)
            }
        }
        open()
        compose.waitUntilExactlyOneExists(hasText("Wash the car"), WAIT)
        // hasAnySibling ties the button to its own row, since every waiting job has an Approve
        // button.
        compose.onNode(hasText("Approve") and hasAnySibling(hasText("Wash the car"))).performClick()
        // Checked through waitUntilObserved rather than once, since the jar writes need not have
        // finished when the click returns.
        compose.waitUntilObserved { balances(repo) == listOf(200, 200, 100) } // 40 / 40 / 20 of $5.00
        compose.onNodeWithText("Wash the car").assertDoesNotExist()

        compose.onNode(hasText("Reject") and hasAnySibling(hasText("Sweep the porch"))).performClick()
        compose.waitUntilExactlyOneExists(hasText("Nothing is waiting."), WAIT)
        // Rejecting the second job must leave the balances exactly as the approval left them, so
        // its 300 cents are never paid.
        assertEquals(listOf(200, 200, 100), balances(repo))
    }

    @Test
    fun aRequestWhoseChoreWasArchivedShowsItsTitleAndPay() {
        val repo = repository()
        runBlocking {
            val id = repo.dao.insertTask(Task(title = "Sort socks", iconName = "🧦", isExtraJob = true, rewardCents = 200))
            repo.completeTask(id, SophiaQuestRepository.getCurrentDateString(), autoApprove = false)
            // Archiving after completion leaves the pending request pointing at a chore that is no
            // longer active.
            repo.dao.archiveTask(id)
        }
        open()
        compose.waitUntilExactlyOneExists(hasText("Sort socks"), WAIT)
        // The 200 cents render as $2.00 after a middle dot, matched as a substring because the
        // row's text holds more than the price.
        compose.onNode(hasText("· $2.00", substring = true)).assertExists()
    }

    @Test
    fun anAddedChoreShowsOnTodayAndAnArchivedOneDoesNot() {
        open("Chores")
        compose.onNodeWithText("Add chore").assertIsNotEnabled() // a blank title is refused
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Feed the cat")
        compose.onNodeWithText("Add chore").performClick()
        // Waits until the new chore appears in the list, scrolling to it if needed.
        find(hasText("Feed the cat", substring = true))
        // Two backs leave Chores and then the dashboard, landing on the hub where the Today tile
        // is.
        compose.back(); compose.back()
        compose.onNodeWithText("Today").performClick()
        compose.waitUntilExactlyOneExists(hasText("Feed the cat"), WAIT)

        compose.back()
        open("Chores")
        find(hasText("Feed the cat", substring = true))
        // The Archive button is picked by its sibling text, because every chore row carries one.
        compose.onNode(hasText("Archive") and hasAnySibling(hasText("Feed the cat", substring = true))).performClick()
        compose.waitUntilDoesNotExist(hasText("Feed the cat", substring = true), WAIT)
        compose.back(); compose.back()
        compose.onNodeWithText("Today").performClick()
        compose.waitUntilAtLeastOneExists(hasText("stars", substring = true), WAIT) // Today has loaded its chores
        // Without the wait above, this absence check could pass on a Today screen that had not
        // loaded any chores yet.
        compose.onNodeWithText("Feed the cat").assertDoesNotExist()
    }

    @Test
    fun theLayerAndSpaceSwitchesShowAndHideTheirScreens() {
        open("Settings")
        // The three taps flip the money layer, the dragon layer (seeded as true through AppData)
        // and Space lessons.
        compose.tapInList("Money layer")
        compose.tapInList("Dragon layer")
        compose.tapInList("Space lessons")
        switchIs("Space lessons", true)
        compose.back(); compose.back()
        // Back on the hub the layer changes show: a Jars tile appears and Dragon Nook goes away.
        compose.waitUntilExactlyOneExists(hasText("Jars"), WAIT)
        compose.waitUntilDoesNotExist(hasText("Dragon Nook"), WAIT)
        compose.onNodeWithText("Space").performScrollTo()
        compose.mainClock.autoAdvance = false // Space's sky animates forever
        compose.onNodeWithText("Space").performClick()
        // With the clock paused, one simulated second is advanced by hand so the navigation into
        // Space can settle.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("Idea Box").assertExists()
    }

    @Test
    fun theSoundSwitchesReachTheAppAndAnAgeSetsTheSplitAndLayers() {
        open("Settings")
        compose.tapInList("Calm mode")
        // Index 0 takes the first node with a SetProgress action, and the slider is set to 0.5
        // through that action instead of a drag.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0] // the sound volume
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        compose.tapInList("Music")
        // The expected scale is 0.5 × 0.40, which is 0.2, and the Music tap above must have turned
        // music off.
        compose.waitUntilObserved { SoundSynth.volumeScale == 0.5f * 0.40f && !AppMusicManager.isMusicEnabled }

        // Choosing age 7 should set the jar split to 55, 35 and 10 and leave the money layer on,
        // which the following checks confirm.
        compose.tapInList("7")
        find(hasText("55"))
        compose.onNode(hasText("35")).assertExists()
        compose.onNode(hasText("10")).assertExists()
        switchIs("Money layer", true)
    }

    @Test
    fun aReminderSchedulesItsWork() {
        val context = compose.activity.applicationContext
        // A synchronous executor makes enqueue and cancel take effect at once, so the work state
        // can be read right after each tap.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Returns null while no work exists under the unique name, so neither wait below can pass
        // before the reminder is scheduled.
        val daily = { WorkManager.getInstance(context).getWorkInfosForUniqueWork("reminder_DAILY").get().singleOrNull()?.state }
        open("Settings")
        compose.tapInList("Daily reminder")
        compose.waitUntilObserved { daily() == WorkInfo.State.ENQUEUED }
        switchIs("Daily reminder", true)
        // A second tap turns the reminder off, which must cancel the same unique work.
        compose.tapInList("Daily reminder")
        compose.waitUntilObserved { daily() == WorkInfo.State.CANCELLED }
    }

    @Test
    fun aReminderTurnedOnAsksForTheNotificationPermissionUnlessGranted() {
        // The default test WorkManager is enough here, since only the permission request is
        // checked and not the work state.
        WorkManagerTestInitHelper.initializeTestWorkManager(compose.activity)
        val app = shadowOf(compose.activity.application)
        // Null until the activity has requested a permission; after that, the permissions in its
        // latest request.
        val asked = { shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.toList() }
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open("Settings")
        compose.tapInList("Daily reminder")
        switchIs("Daily reminder", true)
        // With the permission already granted, turning the daily reminder on asks for nothing.
        assertEquals(null, asked())
        app.denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // After the permission is denied, turning on a different reminder must now trigger the
        // request.
        compose.tapInList("Weekly reminder")
        compose.waitUntilObserved { asked() == listOf(Manifest.permission.POST_NOTIFICATIONS) }
    }

    @Test
    fun aNewPinIsThenAskedFor() {
        open("Settings")
        // The PIN section lies far down Settings, so the list is scrolled to the field before
        // typing.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("New PIN"))
        compose.onNode(hasSetTextAction() and hasText("New PIN")).performTextInput("1357")
        compose.tapInList("Save PIN")
        compose.back(); compose.back()
        // The lock on the tile shows that a PIN is now set.
        compose.waitUntilExactlyOneExists(hasText("Grown-ups 🔒"), WAIT)
        compose.onNodeWithText("Grown-ups 🔒").performScrollTo().performClick()
        // onNode needs exactly one match, so the PIN prompt must hold the only text field on
        // screen.
        compose.onNode(hasSetTextAction()).performTextInput("1357")
        compose.onNodeWithText("Open").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText("Extra jobs to approve"), WAIT)
    }

    /** Answers the system's document picker that the last tap opened with [uri]. */
    private fun pick(uri: Uri) {
        val activity = shadowOf(compose.activity)
        // Sends RESULT_OK and the chosen uri back to the activity, as if the picker had answered
        // the intent it was started with.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun password(text: String) {
        find(hasText("Backup password"))
        // Replacing instead of typing makes a second call overwrite the earlier password rather
        // than append to it.
        compose.onNode(hasSetTextAction() and hasText("Backup password")).performTextReplacement(text)
    }

    private fun awaitToast(text: String) = compose.waitUntil(WAIT) {
        // Each poll drains the main looper so that any toast posted there is shown before its text
        // is compared.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test
    fun aBackupRestoresWithItsPasswordAndAWrongPasswordIsRefused() {
        val uri = Uri.parse("content://backups/sophiaquest.backup")
        val resolver = shadowOf(compose.activity.contentResolver)
        val saved = ByteArrayOutputStream()
        // The export writes into this buffer. The supplier opens a fresh stream over the buffer's
        // current bytes on every read, so the same backup can be imported twice.
        resolver.registerOutputStream(uri, saved)
        resolver.registerInputStreamSupplier(uri) { ByteArrayInputStream(saved.toByteArray()) }

        open("Settings")
        password("secret")
        compose.tapInList("Export backup")
        pick(uri)
        awaitToast("Backup saved.")

        // Music is turned off after the export, so a successful restore shows up as Music coming
        // back on.
        compose.tapInList("Music") // changed after the backup
        switchIs("Music", false)

        password("wrong")
        compose.tapInList("Import backup")
        pick(uri)
        // A wrong password must fail with this exact message and leave the current settings
        // untouched.
        awaitToast("Incorrect password or corrupted backup file (AEAD verification failed).")
        switchIs("Music", false)

        password("secret")
        compose.tapInList("Import backup")
        pick(uri)
        awaitToast("Backup restored.")
        switchIs("Music", true)
    }

    @Test
    fun aRecordedPhonemeIsFoundPlayedAndDeleted() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        roomThenVoice(28_800) // the room for the 1.8 s countdown, then a voice
        // Matches nodes in the row of the "s" phoneme, whose label is their sibling.
        val row = hasAnySibling(hasText("s  ·  like in sun"))
        open("Sounds")
        compose.onNode(hasText("Record") and row).performClick()
        compose.waitUntilExactlyOneExists(hasText("Here's your sound! 🎉"), WAIT)
        compose.onNodeWithText("Done").performClick()

        compose.waitUntilExactlyOneExists(hasText("✓") and row, WAIT)
        // Every player then reports 50 ms of media and no preparation delay, so playback can start
        // without real audio.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(50, 0) }
        lateinit var clip: ShadowMediaPlayer
        // Captures the player that the Play tap creates, so its state can be checked directly.
        ShadowMediaPlayer.setCreateListener { _, player -> clip = player }
        compose.onNode(hasText("Play") and row).performClick()
        assertEquals(ShadowMediaPlayer.State.STARTED, clip.state)

        compose.onNode(hasText("Delete") and row).performClick()
        compose.waitUntilExactlyOneExists(hasText("Record") and row, WAIT)
        // Deleting must remove the stored recording, not only reset the row to Record.
        assertFalse(PhonemeAudioStore.exists(compose.activity, "s"))
    }
}
