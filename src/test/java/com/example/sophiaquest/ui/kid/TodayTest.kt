/*
 * Tests the Today chore list under Robolectric with the default chores and first egg seeded.
 * Tapping a chore toggles it and moves the dragon's star count, an extra job waits for a grown-up,
 * and the brushing timer completes its chore. Reaching 10 stars shows the hatch celebration once.
 * Helpers scroll the lazy list to a chore row, or back to the dragon card at index 0, because
 * off-screen rows may not exist as nodes.
 */
package com.example.sophiaquest.ui.kid

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import com.example.sophiaquest.AppData
import com.example.sophiaquest.MainActivity
import com.example.sophiaquest.ONBOARDED
import com.example.sophiaquest.WAIT
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.data.Task
import com.example.sophiaquest.repository
import com.example.sophiaquest.seen
import com.example.sophiaquest.waitUntilObserved
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TodayTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppData(ONBOARDED, "money_layer_enabled" to "true")).around(compose)

    /** From the hub to Today, once it has seeded the default chores and then the first egg. */
    private fun openToday() {
        // This also fails if more than one node reads "Today" when the wait ends.
        compose.waitUntilExactlyOneExists(hasText("Today"), WAIT) // once the hub has read the onboarding setting
        compose.onNodeWithText("Today").performClick()
        compose.seen(hasText("🥚 Ember"))
    }

    /** The chore's row, scrolled into view as the child scrolls the list. */
    private fun chore(title: String): SemanticsNodeInteraction {
        // This expects a single scrollable node, the chore list, and scrolls it until the titled
        // row is composed.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        return compose.onNodeWithText(title)
    }

    /** The dragon's card at the top of the list, scrolled back to, shows [n] stars. */
    private fun stars(n: Int) {
        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        compose.seen(hasText("⭐ $n / 10 stars"))
    }

    @Test
    fun aChoreTappedIsDoneAndCreditsTheDragonAndTappedAgainIsUndone() {
        openToday()
        compose.onNodeWithText("⭐ 0 / 10 stars").assertExists()
        chore("Do my hair").performClick()
        stars(1)
        // A done chore shows ✅, and after the second tap it goes back to ⬜.
        chore("Do my hair").assert(hasText("✅"))

        chore("Do my hair").performClick()
        stars(0)
        chore("Do my hair").assert(hasText("⬜"))
    }

    @Test
    fun anExtraJobShowsThatItWaitsForAGrownUp() {
        openToday()
        // The job is added after Today is open, so the list must pick it up from the database.
        runBlocking { repository().dao.insertTask(Task(title = "Wash the car", iconName = "🚗", isExtraJob = true, rewardCents = 200)) }
        chore("Wash the car").performClick()
        // A star count is not checked, because the job stays pending.
        compose.seen(hasText("Wash the car") and hasText("⏳ Waiting for a grown-up"))
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp") // the timer's buttons need a phone's height
    fun aBrushingChoreOpensTheTimerWhoseFinishCompletesIt() {
        openToday()
        chore("Brush my teeth").performClick()
        compose.onNodeWithText("Start Brushing").performClick()
        // With auto-advance off, time moves only by the explicit steps below.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(121_000, ignoreFrameDuration = true) // two minutes, in one step
        // One more second, stepped normally, lets the finish screen compose.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("All clean!").assertExists()
        // The finish saves from the screen's own scope, which runs only as frames pass.
        val today = SophiaQuestRepository.getCurrentDateString()
        val end = System.currentTimeMillis() + WAIT
        // Polls the database until the timer's completion is saved. Each pass moves one ~16 ms
        // frame, drains the main looper and sleeps briefly for database threads, failing after
        // WAIT.
        while (runBlocking { repository().getCompletionsForDate(today).first() }.isEmpty()) {
            check(System.currentTimeMillis() < end) { "the finish saved no completion" }
            compose.mainClock.advanceTimeBy(16)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // Auto-advance goes back on so navigation and later waits run on their own.
        compose.mainClock.autoAdvance = true

        compose.onNodeWithContentDescription("Back").performClick()
        stars(1)
        chore("Brush my teeth").assert(hasText("✅"))
    }

    @Test
    fun theHatchCelebrationShowsOnceAndGoesAfterItsButton() {
        openToday()
        // Sets the first dragon's stars to 9 directly, so one chore reaches the 10-star hatch.
        runBlocking { repository().dao.run { updateDragonProgress(getAllDragonProgress().first().first().copy(earnedStars = 9)) } }
        stars(9)
        chore("Do my hair").performClick()
        compose.seen(hasText("🐣 Ember hatched!"))
        compose.onNodeWithText("Hello, dragon!").performClick()
        compose.waitUntilObserved { compose.onAllNodes(hasText("🐣 Ember hatched!")).fetchSemanticsNodes().isEmpty() }

        chore("Make my bed").performClick()
        // 9 + 1 + 1 = 11 stars; passing 10 again must not bring the celebration back.
        stars(11)
        compose.onNodeWithText("🐣 Ember hatched!").assertDoesNotExist()
    }
}
