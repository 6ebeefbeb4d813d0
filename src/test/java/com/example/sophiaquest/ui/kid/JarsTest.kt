/*
 * Tests the money-jar screen of MainActivity under Robolectric, driving the real UI against the
 * app's repository. Most tests first record an approved $2.50 extra job through the repository,
 * which should split it into Spend $1.00, Save $1.00 and Give $0.50 (40/40/20 of 250 cents). They
 * then open Jars from the hub and check balances and ledger lines, or use the spend, count and
 * goal dialogs. The rule chain applies the app data, including the money layer setting, before the
 * activity starts.
 */
package com.example.sophiaquest.ui.kid

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.sophiaquest.AppData
import com.example.sophiaquest.MainActivity
import com.example.sophiaquest.ONBOARDED
import com.example.sophiaquest.data.LedgerEntry
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.data.Task
import com.example.sophiaquest.repository
import com.example.sophiaquest.seen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The money jars, opened from the hub after an extra job of $2.50 was approved (split 40/40/20). */
@RunWith(RobolectricTestRunner::class)
class JarsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppData is the outer rule, so its setup runs before the compose rule launches MainActivity
     * and the hub reads these settings.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppData(ONBOARDED, "money_layer_enabled" to "true")).around(compose)

    /**
     * Spend and Save both hold $1.00, so a plain "$1.00" match could hit either jar; a node must
     * carry both the label and the amount.
     */
    private fun jar(label: String, dollars: String) = hasText(label) and hasText(dollars)

    private fun openJars() {
        runBlocking {
            // 250 cents is the amount the class comment describes as approved, and the checks
            // below expect it split 100/100/50.
            val id = repository().dao.insertTask(Task(title = "Wash the car", iconName = "🚗", isExtraJob = true, rewardCents = 250))
            repository().completeTask(id, SophiaQuestRepository.getCurrentDateString(), true)
        }
        compose.seen(hasText("Jars")) // once the hub has read the money layer's setting
        compose.onNodeWithText("Jars").performClick()
        // Seeing Spend at $1.00 shows the screen is open and has loaded the credit, since 40% of
        // 250 cents is 100.
        compose.seen(jar("🛍️ Spend", "$1.00"))
    }

    @Test
    fun theJarsShowWhatWasEarned() {
        openJars()
        compose.seen(jar("🐷 Save", "$1.00"))
        compose.seen(jar("💝 Give", "$0.50"))
        // The credit also appears in the ledger, labelled COMMISSION.
        compose.seen(hasText("🐷 Save $1.00 · COMMISSION"))
    }

    @Test
    fun aSpendLowersTheBalanceAndAnOverspendIsRefused() {
        openJars()
        compose.onNodeWithText("Spend money").performClick()
        compose.onNodeWithText("How much? ($)").performTextInput("5")
        compose.onNodeWithText("OK").performClick()
        // The $5 request exceeds Spend's $1.00 and is refused, but the dialog stays open for a
        // second try.
        compose.seen(hasText("There is only $1.00 in this jar"))

        // Replacement clears the earlier "5"; plain text input would append and give "50.75".
        compose.onNodeWithText("How much? ($)").performTextReplacement("0.75")
        compose.onNodeWithText("What for?").performTextInput("Sticker")
        compose.onNodeWithText("OK").performClick()
        // 100 − 75 leaves 25 cents.
        compose.seen(jar("🛍️ Spend", "$0.25"))
        compose.seen(hasText("🛍️ Spend -$0.75 · Sticker"))
    }

    @Test
    fun countingAJarSetsItToTheCountedAmount() {
        openJars()
        compose.onNodeWithText("🐷 Save").performClick()
        compose.onNodeWithText("Count my jar").performClick()
        // 25¢ + 25¢ + $1 adds up to 150 cents.
        listOf("25¢", "25¢", "$1").forEach { compose.onNodeWithText(it).performClick() }
        compose.seen(hasText("You counted $1.50"))
        compose.onNodeWithText("Done").performClick()
        // Counting sets the jar to the counted $1.50 instead of adding to $1.00, which would give
        // $2.50.
        compose.seen(jar("🐷 Save", "$1.50"))
    }

    @Test
    fun aJarLeftBelowZeroByAnUndoneJobShowsEmptyAndCountingSetsIt() {
        runBlocking {
            val repo = repository()
            val today = SophiaQuestRepository.getCurrentDateString()
            val id = repo.dao.insertTask(Task(title = "Sort socks", iconName = "🧦", isExtraJob = true, rewardCents = 250))
            repo.completeTask(id, today, true)
            // Spending the job's $1.00 brings Spend from 100 to 0 cents before the undo.
            repo.addLedgerEntry(LedgerEntry(jarType = "SPEND", amountCents = -100, transactionType = "SPEND")) // its $1.00 spent
            repo.undoCompletion(id, today) // Spend is -$1.00
        }
        compose.seen(hasText("Jars"))
        compose.onNodeWithText("Jars").performClick()
        compose.seen(hasText("🛍️ Spend -$1.00 · Undo completed commission: Sort socks"))
        // The balance is −100 cents, yet the jar shows $0.00.
        compose.onNode(jar("🛍️ Spend", "$0.00")).assertExists()
        // No jar was tapped first, so the test expects the count to go to Spend.
        compose.onNodeWithText("Count my jar").performClick()
        compose.onNodeWithText("$1").performClick()
        compose.onNodeWithText("Done").performClick()
        // From −$1.00, a $1 count gives $1.00; adding it would have left $0.00.
        compose.seen(jar("🛍️ Spend", "$1.00"))
    }

    @Test
    fun aSavingsGoalIsSetAndANewOneTakesTheActiveOnesPlace() {
        openJars()
        compose.onNodeWithText("🎯").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.seen(hasText("Type an amount, like 1.50")) // an empty amount is refused
        compose.onNodeWithText("How much? ($)").performTextInput("5")
        compose.onNodeWithText("What for?").performTextInput("Kite")
        compose.onNodeWithText("OK").performClick()
        compose.seen(hasText("🎯 Kite: $1.00 of $5.00"))

        compose.onNodeWithText("🎯").performClick()
        compose.onNodeWithText("How much? ($)").performTextInput("3")
        compose.onNodeWithText("What for?").performTextInput("Ball")
        compose.onNodeWithText("OK").performClick()
        compose.seen(hasText("🎯 Ball: $1.00 of $3.00"))
        // The first goal is kept but marked inactive, and only the newer goal is active; comparing
        // as a set ignores the DAO's order.
        assertEquals(setOf("Kite" to false, "Ball" to true), runBlocking { repository().dao.getAllSaveGoals().first() }.map { it.name to it.isActive }.toSet())
    }
}
