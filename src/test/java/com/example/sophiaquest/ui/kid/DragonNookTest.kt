package com.example.sophiaquest.ui.kid

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.example.sophiaquest.AppData
import com.example.sophiaquest.MainActivity
import com.example.sophiaquest.ONBOARDED
import com.example.sophiaquest.WAIT
import com.example.sophiaquest.advanceUntil
import com.example.sophiaquest.back
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.repository
import com.example.sophiaquest.screenshot
import com.example.sophiaquest.seen
import com.example.sophiaquest.setting
import com.example.sophiaquest.tapInList
import com.example.sophiaquest.waitUntilObserved
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.math.abs

/**
 * The Dragon Nook and the Dragon Sky, opened from the hub and tapped as a child does. The Nook's
 * frame loop never idles, so the test clock is moved by hand; what is painted on its canvases is
 * read from the window's pixels at the places the screen computes for it.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class DragonNookTest {
    /**
     * This rule is wrapped by AppData in the chain below, so the stored app data is in place
     * before MainActivity starts.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppData(ONBOARDED, "dragon_layer_enabled" to "true")).around(compose)

    /**
     * A getter, so each call asks getDatabase for the database rather than holding one instance.
     */
    private val dao get() = SophiaQuestDatabase.getDatabase(ApplicationProvider.getApplicationContext()).sophiaQuestDao()

    /**
     * Returns the result of the insert. Tests use it as the row id that status and the stored
     * dragon id are compared with.
     */
    private fun dragon(name: String, status: String = "ACTIVE", skyStars: Int = 0) = runBlocking {
        dao.insertDragonProgress(DragonHatchProgress(dragonName = name, dragonType = "Fire", isHatched = true,
            stage = "HATCHLING", status = status, skyStarsCount = skyStars))
    }

    private fun status(id: Long) = runBlocking { dao.getAllDragonProgress().first().first { it.id == id }.status }

    private fun stored(key: String) = runBlocking { repository().getSettingValue(key) }

    /**
     * At xhdpi one dp is 2 px.
     */
    private fun px(dp: Int) = dp * compose.density.density

    private fun advance(ms: Long) = compose.mainClock.advanceTimeBy(ms)

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    private fun bounds(matcher: SemanticsMatcher) = compose.onNode(matcher).fetchSemanticsNode().boundsInRoot

    /** Where the middle of [matcher]'s node is drawn, through its offsets, scales and turns, off screen too. */
    private fun center(matcher: SemanticsMatcher) = compose.onNode(matcher).fetchSemanticsNode().layoutInfo.coordinates
        .let { it.localToRoot(Offset(it.size.width / 2f, it.size.height / 2f)) }

    private fun tap(matcher: SemanticsMatcher) = compose.onNode(matcher).performTouchInput { click() }

    private fun tapAt(at: Offset) = compose.onRoot().performTouchInput { click(at) }

    /** The Nook's unlabelled toys, left to right: 0 the pillow, 1 the chest, 2 the bowl. */
    private fun toy(index: Int) = compose.onAllNodes(hasClickAction() and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription))[index]

    private fun toyCenter(index: Int) = toy(index).fetchSemanticsNode().boundsInRoot.center

    private fun tapToy(index: Int) = toy(index).performTouchInput { click() }

    private fun spoken(): String? = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    private fun Bitmap.at(p: Offset) = getPixel(p.x.toInt(), p.y.toInt())

    /** How many pixels of [area] have one of the colours [argb]. */
    private fun Bitmap.count(area: Rect, vararg argb: Long): Int {
        var n = 0
        for (x in area.left.toInt() until area.right.toInt()) for (y in area.top.toInt() until area.bottom.toInt()) {
            // getPixel returns a signed Int. Widening and masking to 32 bits makes an opaque
            // colour equal to Long literals such as 0xFFE53935.
            if (getPixel(x, y).toLong() and 0xFFFFFFFF in argb) n++
        }
        return n
    }

    /** The hub's Dragon Nook tile, then the clock in the test's hands until [name] is on screen. */
    private fun openNook(name: String) {
        compose.waitUntilExactlyOneExists(hasText("Dragon Nook"), WAIT)
        // The Nook's frame loop never idles, so from here on time moves only through advance() and
        // advanceUntil.
        compose.mainClock.autoAdvance = false
        tap(hasText("Dragon Nook"))
        compose.advanceUntil { shows(hasContentDescription(name)) }
        // Half a second more after the dragon first shows, before any test reads positions or
        // pixels.
        advance(500)
    }

    /** Whether [actual] is [expected] within rounding, channel by channel. */
    private fun near(expected: Long, actual: Int) = (0..16 step 8).all { abs((expected shr it and 0xFF).toInt() - (actual shr it and 0xFF)) <= 4 }

    /** The first pixel of [area] where [after] differs from this bitmap beyond rounding, scanning row by row. */
    private fun Bitmap.firstChange(after: Bitmap, area: Rect): Offset? {
        for (y in area.top.toInt() until area.bottom.toInt()) for (x in area.left.toInt() until area.right.toInt()) {
            if (!near(getPixel(x, y).toLong(), after.getPixel(x, y))) return Offset(x.toFloat(), y.toFloat())
        }
        return null
    }

    private val sparky = hasContentDescription("Sparky")

    @Test
    fun pettingTheDragonMakesItHopAndSpeak() {
        dragon("Sparky")
        openNook("Sparky")
        val rest = center(sparky)

        tap(sparky)
        advance(80)
        // Taken 80 ms after the tap, the dragon must be more than 3 dp (6 px) above its resting
        // place.
        assertTrue(center(sparky).y < rest.y - px(3))
        assertEquals("Roooar! Thank you for playing in my nook, Lily!", spoken())
    }

    @Test
    fun theChestCyclesBallBubblesAndDressUpAndTheChosenCosmeticIsStoredAndWorn() {
        dragon("Sparky")
        openNook("Sparky")
        val mascot = bounds(sparky)

        tapToy(1)
        advance(3_500) // the ball pops out of the chest and bounces to rest beside the dragon
        // Rect(center, radius) is a square 16 dp across, centred 80 dp right of the dragon at the
        // chest's height. More than half of it must be in ball colours.
        val ball = Rect(Offset(mascot.center.x + px(80), toyCenter(1).y), px(8)) // inside the ball, whatever sparkle passes
        val ballColours = longArrayOf(0xFFE53935, 0xFF1E88E5, 0xFFFDD835, 0xFF43A047, 0xFF8E24AA, 0xFFFB8C00)
        assertTrue(screenshot(compose.activity).count(ball, *ballColours) > ball.width * ball.height / 2)
        tapToy(1) // bubbles
        advance(100)
        assertFalse(shows(hasText("👑")))
        tapToy(1) // dress-up
        advance(100)
        // A lambda, so each call takes a fresh screenshot.
        val gold = { screenshot(compose.activity).count(mascot, 0xFFFFD700) }
        val bare = gold()
        tap(hasText("👑"))
        // The stored choice and the redraw can land on different frames, so each is waited for
        // separately.
        compose.advanceUntil { stored("active_cosmetic") == "CROWN" }
        compose.advanceUntil { gold() > bare + 100 } // the crown on the dragon's head
        tapToy(1) // the chest closes
        advance(100)
        assertFalse(shows(hasText("👑")))
    }

    @Test
    fun boppingTheBallMakesTheDragonCatchItAndTappedBubblesPop() {
        dragon("Sparky")
        openNook("Sparky")
        tap(hasText("🌙")) // the night sky, whatever the hour: the day's clouds drift through the bubbles' sky
        val mascot = bounds(sparky)
        tapToy(1)
        advance(4_000)
        tapAt(Offset(mascot.center.x + px(80), toyCenter(1).y)) // the resting ball
        // This is the smallest y over twenty 50 ms steps (one second). On screen, a smaller y is
        // higher.
        val highest = (1..20).minOf { advance(50); center(sparky).y }
        assertTrue(highest < mascot.center.y - px(3)) // caught: a hop
        advance(3_000)
        // Thread.sleep moves the wall clock, and advance(32) then paints a frame that shows the
        // result.
        Thread.sleep(650) // the catch's sparkles fade on the wall clock, and are not in the clear sky
        advance(32)

        // The sky between the clouds and the dragon: bubbles from its mouth rise through it.
        val sky = Rect(0f, px(180), mascot.right, mascot.top - px(20))
        // The reference picture. Any later difference inside the sky rectangle counts as a bubble.
        val clear = screenshot(compose.activity)
        tapToy(1)
        advance(9_500)
        var pops = 0
        while (true) {
            // Each pass taps the topmost changed pixel. The loop ends once the sky matches the
            // reference again, and ten taps at most are allowed.
            val bubble = clear.firstChange(screenshot(compose.activity), sky) ?: break
            check(++pops <= 10) { "the bubbles do not pop" }
            tapAt(bubble)
            Thread.sleep(650) // the pop's sparkles fade on the wall clock
            advance(32)
        }
        assertTrue(pops > 0)
    }

    @Test
    fun feedingFromTheBowlTossesAFruitToTheLeaningDragonWhoComesBack() {
        dragon("Sparky")
        openNook("Sparky")
        val rest = center(sparky)
        val screen = compose.onRoot().fetchSemanticsNode().boundsInRoot
        // Counts pixels across the whole screen, so the fruit is found wherever it flies.
        val fruit = { screenshot(compose.activity).count(screen, 0xFFE53935, 0xFFFFEE58) } // apple, banana
        val none = fruit()

        tapToy(2)
        advance(400)
        assertTrue(center(sparky).x > rest.x + px(20))
        assertTrue(fruit() > none + 100)
        advance(3_000)
        assertEquals(rest.x, center(sparky).x, 1f)
        assertEquals(none, fruit())
    }

    @Test
    fun thePillowPutsTheDragonToSleepOnItAndASecondTapWakesIt() {
        dragon("Sparky")
        openNook("Sparky")
        val rest = center(sparky)
        val pillow = toyCenter(0)

        tapToy(0)
        advance(4_000)
        assertEquals(pillow.x, center(sparky).x, px(2))
        // Asleep, the dragon's centre is 30 dp above the pillow's centre, within 2 dp.
        assertEquals(pillow.y - px(30), center(sparky).y, px(2))
        tapToy(0)
        advance(3_000)
        assertEquals(rest.x, center(sparky).x, 1f)
        assertEquals(rest.y, center(sparky).y, 1f)
    }

    @Test
    fun theDayDuskAndNightButtonsRepaintTheSky() {
        dragon("Sparky")
        openNook("Sparky")
        // Pixel (4, 4) is the top-left corner of the sky, and it must take each button's colour.
        for ((button, top) in listOf("🌅" to 0xFFE65100, "🌙" to 0xFF0D1B2A, "☀️" to 0xFF80DEEA)) {
            tap(hasText(button))
            advance(100)
            assertTrue(button, near(top, screenshot(compose.activity).getPixel(4, 4)))
        }
    }

    @Test
    fun atNightTappingTwoStarsDrawsALineBetweenThem() {
        dragon("Sparky", skyStars = 5)
        openNook("Sparky")
        tap(hasText("🌙"))
        advance(100)
        // The stars as the screen places them over the Nook's area (the window less the 96dp bottom
        // bar). Stars 0, 1 and 4 sit under the header's buttons; 2 and 3 are in the open sky.
        val size = compose.onRoot().fetchSemanticsNode().size
        // Seed 42 and the order of nextFloat calls fix the positions. Only the first four are
        // needed here.
        val random = java.util.Random(42)
        val stars = List(4) {
            // x lies within 5–95% of the width: on a 411 dp window at 2 px per dp, that is 41–781
            // px. y lies within 5–30% of the height above the bottom bar.
            Offset((random.nextFloat() * 0.9f + 0.05f) * size.width, (random.nextFloat() * 0.25f + 0.05f) * (size.height - px(96)))
        }

        tapAt(stars[2])
        advance(32)
        assertEquals(0xFF00E5FF.toInt(), screenshot(compose.activity).at(stars[2])) // selected
        tapAt(stars[3])
        Thread.sleep(650) // the sparkles on the new line fade on the wall clock
        advance(32)
        // Half way between the two stars lies the drawn line, not sky.
        assertEquals(0xFF80DEEA.toInt(), screenshot(compose.activity).at((stars[2] + stars[3]) / 2f))
    }

    @Test
    fun theSwitchButtonBringsOutTheNextDragonAndRemembersIt() {
        dragon("Sparky")
        val blaze = dragon("Blaze")
        openNook("Sparky")

        tap(hasContentDescription("Switch Dragon"))
        compose.advanceUntil { shows(hasContentDescription("Blaze")) }
        // The remembered dragon is stored as the row id's decimal text.
        assertEquals(blaze.toString(), stored("selected_active_dragon_id"))
        assertEquals("Meet Blaze!", spoken())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun theSkyButtonShowsOnceADragonHasGraduatedAndOpensTheSky() {
        dragon("Sparky")
        openNook("Sparky")
        assertFalse(shows(hasContentDescription("Sky Dragons")))

        dragon("Nova", status = "GRADUATED")
        compose.advanceUntil { shows(hasContentDescription("Sky Dragons")) }
        // 38 dp is 76 px. The night button keeps its full width on a 360 dp screen.
        assertEquals(px(38), bounds(hasText("🌙")).width, 1f) // on a small phone the title gives way, not the night
        tap(hasText("🌙"))
        advance(100)
        assertTrue(near(0xFF0D1B2A, screenshot(compose.activity).getPixel(4, 4)))
        tap(hasContentDescription("Sky Dragons"))
        compose.advanceUntil { shows(hasText("Dragon Viewer Sky Sanctuary")) }
        compose.advanceUntil { shows(hasContentDescription("Nova")) } // on its island
        assertTrue(shows(hasText("Nova"))) // and in the scrapbook
    }

    @Test
    fun aPreparedGraduationFliesTheDragonOffAndGraduatesIt() {
        val id = dragon("Sparky")
        // Stored before the Nook opens, so the graduation starts on arrival.
        setting("prepare_graduation_id", id.toString())
        openNook("Sparky")
        compose.advanceUntil { shows(hasText("Sky-Day Graduation! 🎓")) }

        tap(hasText("Watch Flying ceremony"))
        advance(4_000)
        compose.advanceUntil { status(id) == "GRADUATED" }
        compose.advanceUntil { shows(hasContentDescription("Sky Dragons")) }
        advance(1_000)
        // A second later the banner must still be gone, not shown for the graduated dragon again.
        assertFalse(shows(hasText("Sky-Day Graduation! 🎓"))) // not set off again
    }

    private fun openGrownUps() {
        compose.onNodeWithText("Grown-ups").performScrollTo().performClick()
        compose.seen(hasText("Extra jobs to approve"))
    }

    @Test
    fun aHatchedDragonPreparedByTheGrownUpsGraduatesWithItsChoresAndANewEggTakesTheStars() {
        val dragon = { name: String -> runBlocking { dao.getAllDragonProgress().first().first { it.dragonName == name } } }
        compose.seen(hasText("Today"))
        compose.onNodeWithText("Today").performClick()
        compose.seen(hasText("🥚 Ember"))
        // The star repair runs first, so the direct change to earnedStars is made after it.
        compose.waitUntilObserved { stored("stars_reconciled_v8") == "true" } // Today's star repair has run
        // Nine stars, so one more chore reaches the tenth and hatches Ember.
        runBlocking { dao.updateDragonProgress(dragon("Ember").copy(earnedStars = 9)) }
        compose.tapInList("Do my hair") // the tenth star hatches Ember
        compose.seen(hasText("Hello, dragon!"))
        compose.onNodeWithText("Hello, dragon!").performClick()
        compose.waitUntilDoesNotExist(hasText("Hello, dragon!"), WAIT)
        compose.tapInList("Do my hair") // undone and done again: still 10 / 10, no star past hatching
        compose.seen(hasText("Do my hair") and hasText("⬜"))
        compose.tapInList("Do my hair")
        compose.seen(hasText("Do my hair") and hasText("✅"))
        assertEquals(0, dragon("Ember").skyStarsCount)
        compose.tapInList("Make my bed") // a hatched dragon's star lights a sky star
        compose.seen(hasText("Make my bed") and hasText("✅"))
        compose.tapInList("Get dressed")
        compose.seen(hasText("Get dressed") and hasText("✅"))
        compose.tapInList("Get dressed") // undone, and its sky star with it
        compose.seen(hasText("Get dressed") and hasText("⬜"))
        assertEquals(1, dragon("Ember").skyStarsCount)

        compose.back()
        openGrownUps()
        compose.tapInList("Prepare Ember's graduation 🎓")
        compose.back()
        openNook("Ember")
        compose.advanceUntil { shows(hasText("Sky-Day Graduation! 🎓")) }
        tap(hasText("Watch Flying ceremony"))
        advance(4_000)
        compose.advanceUntil { shows(hasContentDescription("Sky Dragons")) }
        tap(hasContentDescription("Sky Dragons"))
        compose.advanceUntil { shows(hasText("• Do my hair")) } // Ember's scrapbook card
        assertTrue(shows(hasText("• Make my bed")))
        assertFalse(shows(hasText("• Get dressed")))
        // The scrapbook is the vertical scroller holding Ember's name.
        val scrapbook = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasAnyDescendant(hasText("Ember")))
        scrapbook.performTouchInput { swipeUp() } // the card is taller than the scrapbook's share of the screen
        advance(1_000)
        for (line in listOf("Grew up on Chores:", "• Make my bed")) compose.onNodeWithText(line).assertIsDisplayed()

        compose.back(); compose.back()
        compose.advanceUntil { shows(hasText("Grown-ups")) }
        advance(1_000) // the Nook's exit has ended
        // The clock is handed back only after the Nook has gone, since its endless frame loop
        // would stop idling from ever being reached.
        compose.mainClock.autoAdvance = true
        openGrownUps()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("New egg's name"))
        compose.onNode(hasSetTextAction() and hasText("New egg's name")).performTextInput("Pebble")
        compose.tapInList("Earth")
        compose.tapInList("Add egg")
        compose.back()
        compose.seen(hasText("Today"))
        compose.onNodeWithText("Today").performClick()
        compose.seen(hasText("🥚 Pebble"))
        compose.tapInList("Eat breakfast")
        compose.seen(hasText("⭐ 1 / 10 stars"))
        assertEquals("Earth", dragon("Pebble").dragonType)
    }

    @Test
    fun inTheSkyATappedDragonSpeaks() {
        dragon("Sparky")
        dragon("Nova", status = "GRADUATED")
        openNook("Sparky")
        tap(hasContentDescription("Sky Dragons"))
        compose.advanceUntil { shows(hasContentDescription("Nova")) }

        tap(hasContentDescription("Nova"))
        advance(100)
        assertEquals("Rooar! Hello Robin! I love flying in the Sky Sanctuary.", spoken())
    }
}
