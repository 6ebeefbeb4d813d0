package com.example.sophiaquest

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.example.sophiaquest.utils.BackupUtils
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HubTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(
        AppData(ONBOARDED, "dragon_layer_enabled" to "true", "parent_pin_required" to "true",
            "parent_pin" to BackupUtils.hashPin("2468", BackupUtils.generateSalt()))
    ).around(compose)

    @Test
    fun aTileWhoseLayerOrModuleIsOffIsNotShown() {
        compose.waitUntilExactlyOneExists(hasText("Dragon Nook"), WAIT)
        compose.onNodeWithText("Today").assertExists()
        compose.onNodeWithText("Reading").assertExists()
        compose.onNodeWithText("Jars").assertDoesNotExist() // the money layer was never turned on
        compose.onNodeWithContentDescription("My jars").assertDoesNotExist()
        compose.onNodeWithText("Space").assertDoesNotExist() // the space module is off on a fresh install

        setting("money_layer_enabled", "true")
        compose.waitUntilExactlyOneExists(hasText("Jars"), WAIT)

        setting("dragon_layer_enabled", "false")
        compose.waitUntilDoesNotExist(hasText("Dragon Nook"), WAIT)
    }

    @Test
    fun aWrongPinKeepsTheGrownUpsDoorShutAndTheRightOneOpensIt() {
        compose.waitUntilExactlyOneExists(hasText("Grown-ups 🔒"), WAIT)
        compose.onNodeWithText("Grown-ups 🔒").performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("1111")
        compose.onNodeWithText("Open").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasSetTextAction() and hasText("", substring = false), WAIT) // the wrong entry is cleared
        compose.onNodeWithText("Hello, Lina!").assertExists()

        compose.onNode(hasSetTextAction()).performTextInput("2468")
        compose.onNodeWithText("Open").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText("Extra jobs to approve"), WAIT)
    }
}
