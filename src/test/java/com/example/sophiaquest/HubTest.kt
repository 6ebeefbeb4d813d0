/*
 * Runs the hub with onboarding done, the dragon layer on, and a parent PIN required. The tests
 * check three things: the hub's tiles follow stored layer and module switches while it is running;
 * a screen opened from a tile comes back after the activity is recreated; and the grown-ups' area
 * opens only for the right PIN.
 */
package com.example.sophiaquest

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.example.sophiaquest.utils.BackupUtils
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HubTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The PIN is stored hashed, as BackupUtils produces it from "2468" and a freshly generated
     * salt. The test only ever types the plain digits.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(
        AppData(ONBOARDED, "dragon_layer_enabled" to "true", "parent_pin_required" to "true",
            "parent_pin" to BackupUtils.hashPin("2468", BackupUtils.generateSalt()))
    ).around(compose)

    @Test
    fun aTileWhoseLayerOrModuleIsOffIsNotShown() {
        // The Nook tile showing up means the stored settings have been read.
        compose.waitUntilExactlyOneExists(hasText("Dragon Nook"), WAIT)
        compose.onNodeWithText("Today").assertExists()
        compose.onNodeWithText("Reading").assertExists()
        compose.onNodeWithText("Jars").assertDoesNotExist() // the money layer was never turned on
        compose.onNodeWithContentDescription("My jars").assertDoesNotExist()
        compose.onNodeWithText("Space").assertDoesNotExist() // the space module is off on a fresh install

        // A switch written while the hub is showing adds its tile without a restart.
        setting("money_layer_enabled", "true")
        compose.waitUntilExactlyOneExists(hasText("Jars"), WAIT)

        // Turning a layer off removes its tile the same way.
        setting("dragon_layer_enabled", "false")
        compose.waitUntilDoesNotExist(hasText("Dragon Nook"), WAIT)
    }

    /** A restored screen waits for its layer's stored switch: the Jars, the Nook and Space home stay on top. */
    @Test
    fun aScreenWhoseLayerIsOnStaysOnTopWhenTheActivityIsRecreated() {
        // The money layer is a setting, but the space module is switched on through its own
        // repository call.
        setting("money_layer_enabled", "true")
        runBlocking { repository().setModuleEnabled("space", true) }
        // Each tile is paired with a text that only its screen shows.
        for ((tile, shown) in listOf("Jars" to "Count my jar", "Dragon Nook" to "Dragon Play Nook", "Space" to "Idea Box")) {
            // With the clock running on its own, waits can idle the hub before the tile is tapped.
            compose.mainClock.autoAdvance = true
            compose.waitUntilExactlyOneExists(hasText(tile), WAIT)
            compose.onNodeWithText(tile).performScrollTo()
            compose.mainClock.autoAdvance = false // the Nook's and Space's frame loops never idle
            compose.onNodeWithText(tile).performClick()
            // With the clock held, frames are advanced by hand until the screen shows.
            compose.advanceUntil { compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
            compose.activityRule.scenario.recreate()
            // Lets the restored activity read its stored switches before checking which screen is
            // on top.
            repeat(100) { compose.mainClock.advanceTimeByFrame(); Thread.sleep(5) }
            compose.advanceUntil { compose.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
            compose.back()
            // Gives the hub time to return before the next round turns auto-advance back on.
            repeat(100) { compose.mainClock.advanceTimeByFrame() }
        }
    }

    @Test
    fun aWrongPinKeepsTheGrownUpsDoorShutAndTheRightOneOpensIt() {
        compose.waitUntilExactlyOneExists(hasText("Grown-ups 🔒"), WAIT)
        compose.onNodeWithText("Grown-ups 🔒").performScrollTo().performClick()
        // A wrong PIN.
        compose.onNode(hasSetTextAction()).performTextInput("1111")
        compose.onNodeWithText("Open").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasSetTextAction() and hasText("", substring = false), WAIT) // the wrong entry is cleared
        // The hub's greeting is still shown, so the wrong PIN did not open anything.
        compose.onNodeWithText("Hello, Lina!").assertExists()

        compose.onNode(hasSetTextAction()).performTextInput("2468")
        compose.onNodeWithText("Open").performScrollTo().performClick()
        // The right PIN opens the grown-ups' area, whose approval list is shown.
        compose.waitUntilExactlyOneExists(hasText("Extra jobs to approve"), WAIT)
    }
}
