package com.example.sophiaquest

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.data.SophiaQuestRepository
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The app's real database for a test through MainActivity: [settings] are stored before the
 * activity starts, and the database singleton is closed and dropped after the test. It is the
 * outer rule of the compose rule:
 *
 *     private val compose = createAndroidComposeRule<MainActivity>()
 *     @get:Rule val rules: RuleChain = RuleChain.outerRule(AppData(ONBOARDED)).around(compose)
 */
class AppData(private vararg val settings: Pair<String, String>) : ExternalResource() {
    /**
     * The outer rule runs before the activity starts, so the first screen already reads these
     * values.
     */
    override fun before() = settings.forEach { (key, value) -> setting(key, value) }

    override fun after() {
        // Closed and then dropped, so the next test's getDatabase builds a new instance instead of
        // returning a closed one.
        SophiaQuestDatabase.getDatabase(ApplicationProvider.getApplicationContext()).close()
        SophiaQuestDatabase.invalidateInstance()
    }
}

/** How long a test waits for the app to follow a tap or a stored value: generous, for a busy machine. */
const val WAIT = 30_000L

/** Onboarding already done: the app starts on the kid hub. */
val ONBOARDED = "onboarding_completed" to "true"

/** The repository over the app's database, as MainActivity builds it. */
fun repository(): SophiaQuestRepository =
    SophiaQuestDatabase.getDatabase(ApplicationProvider.getApplicationContext()).let { SophiaQuestRepository(it.sophiaQuestDao(), it) }

/** Stores a setting as the app's screens do; the screens observing it follow. */
fun setting(key: String, value: String) = runBlocking { repository().saveSetting(key, value) }

/**
 * Waits until [condition] holds, for what MainActivity observes on Dispatchers.Main (its setting
 * observers): waitUntil runs neither the main looper nor, for resumptions on the test's own thread,
 * the event loop of the runBlocking that the test body runs in, so each check runs both first.
 */
fun ComposeTestRule.waitUntilObserved(condition: () -> Boolean) = waitUntil(timeoutMillis = WAIT) {
    // Runs what the setting observers posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle()
    runBlocking { yield() }
    condition()
}

/** Waits, running the main looper as [waitUntilObserved] does, until [matcher] is on screen. */
fun ComposeTestRule.seen(matcher: SemanticsMatcher) = waitUntilObserved { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

/**
 * With the test holding the clock (`mainClock.autoAdvance = false`): moves it on frame by frame
 * until [condition] holds, the screens' coroutines running on it; the database answers on its own threads.
 */
fun ComposeTestRule.advanceUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + WAIT
    while (!condition()) {
        // On timeout, the failure message is a dump of the semantics tree, which shows what was on
        // screen instead.
        check(System.currentTimeMillis() < end) { onRoot().printToString() }
        mainClock.advanceTimeByFrame()
        // Gives the database threads time to answer between frames.
        Thread.sleep(5)
    }
}

/** Scrolls the screen's list to [text] and taps it. */
fun ComposeTestRule.tapInList(text: String) {
    // Scrolls first: a list item that is off screen may not be composed, and onNodeWithText would
    // not find it.
    onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
    onNodeWithText(text).performClick()
}

/** The system back, as the activity's dispatcher takes it. */
fun AndroidComposeTestRule<*, MainActivity>.back() = runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }

/** What the activity's window shows (needs `@GraphicsMode(NATIVE)`; captureToImage does not work here). */
fun screenshot(activity: Activity): Bitmap {
    val window = activity.window
    // The window must be laid out: createBitmap rejects a zero width or height.
    val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
    // Stays -1 if the callback never runs, so the check below fails.
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    // The callback is posted to the main handler, and idling runs it before the result is read.
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    return bitmap
}
