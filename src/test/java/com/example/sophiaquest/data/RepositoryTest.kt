/*
 * Tests SophiaQuestRepository against a fresh in-memory Room database for each test, with one test
 * going through the app's real database builder. The helpers read dragon stars in id order and jar
 * balances in SAVE, SPEND, GIVE order, so the expected lists follow that order. The tests trace
 * seeding, chore credit to the selected dragon, star repair, dragon hatching and graduation, extra
 * jobs waiting for approval and paid into the jars, ledger reconciliation, and the settings, layer
 * and module gates, checking that each repeated call has no second effect.
 */
package com.example.sophiaquest.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A new in-memory database for each test instance; it is closed after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, SophiaQuestDatabase::class.java).build()
    private val dao = db.sophiaQuestDao()
    private val repo = SophiaQuestRepository(dao, db)
    /**
     * Completions are keyed by this day string, so the repeat and undo calls in a test must pass
     * the same value.
     */
    private val day = "2024-05-06"

    @After
    fun close() = db.close()

    private suspend fun stars() = repo.allDragons.first().sortedBy { it.id }.map { it.earnedStars }

    private suspend fun balances() = listOf("SAVE", "SPEND", "GIVE").map { repo.getJarBalance(it).first().value }

    // --- Fresh install (through the real builder) ---

    @Test
    fun freshInstallSeedsChoresModulesAndOneEggOnlyOnce() = runTest {
        // The real builder returns a shared instance; it is closed and invalidated afterwards so
        // that later calls do not reuse a closed database.
        val real = SophiaQuestDatabase.getDatabase(context)
        try {
            val r = SophiaQuestRepository(real.sophiaQuestDao(), real)
            r.seedDefaultsIfEmpty()
            // Seeding twice must not add a second set of chores or a second egg.
            r.seedDefaultsIfEmpty()
            assertEquals(DefaultChores.list.size, r.getActiveTasks().first().size)
            assertEquals(listOf("EGG"), r.allDragons.first().map { it.stage })
            assertEquals(
                mapOf("jars" to true, "nook" to true, "routine" to true, "space" to false),
                real.sophiaQuestDao().getAllModules().first().associate { it.moduleId to it.isEnabled }
            )
        } finally {
            real.close()
            SophiaQuestDatabase.invalidateInstance()
        }
    }

    // --- Today's chores and the dragon ---

    @Test
    fun choreCreditsTheSelectedDragonOnceAndUndoTakesItBack() = runTest {
        dao.insertDragonProgress(DragonHatchProgress(dragonName = "A", dragonType = "Fire"))
        val second = dao.insertDragonProgress(DragonHatchProgress(dragonName = "B", dragonType = "Water"))
        // The second dragon is selected, so the credit lands on B: stars come back as [0, 2] in id
        // order.
        repo.selectActiveDragon(second)
        val bed = dao.insertTask(Task(title = "Make my bed", iconName = "bed", starReward = 2))
        assertEquals(2, repo.completeTask(bed, day, false))
        // A chore already completed that day earns 0 the second time.
        assertEquals(0, repo.completeTask(bed, day, false))
        assertEquals(listOf(0, 2), stars())
        assertEquals("COMPLETED", repo.getCompletionsForDate(day).first().single().status)
        repo.undoCompletion(bed, day)
        assertEquals(listOf(0, 0), stars())
        assertTrue(repo.getCompletionsForDate(day).first().isEmpty())
    }

    @Test
    fun repairHandsStarsEarnedWithoutADragonToTheFirstEgg() = runTest {
        val bed = dao.insertTask(Task(title = "Make my bed", iconName = "bed", starReward = 3))
        // Completed before any dragon exists, then seeding adds the egg; repairing twice must give
        // 3 stars, not 6.
        repo.completeTask(bed, day, false)
        repo.seedDefaultsIfEmpty()
        repo.repairStarsIfNeeded()
        repo.repairStarsIfNeeded()
        assertEquals(listOf(3), stars())
    }

    @Test
    fun aHatchedDragonStaysListedIsCelebratedOnceAndGraduates() = runTest {
        repo.seedDefaultsIfEmpty()
        repo.ensureDragonSelected()
        // A 10-star reward is enough for the seeded egg to hatch, as the next asserts check.
        val big = dao.insertTask(Task(title = "Big help", iconName = "x", starReward = 10))
        repo.completeTask(big, day, false)
        val dragon = repo.getActiveHatchingDragon().first()!!
        assertTrue(dragon.isHatched)
        // Hatching does not remove the dragon from the list.
        assertEquals(listOf(dragon), repo.allDragons.first())
        repo.acknowledgeDragonHatch(dragon.id)
        repo.acknowledgeDragonHatch(dragon.id)
        // Two acknowledgements store the id once, so the celebrated list is just that id.
        assertEquals("${dragon.id}", repo.getSettingFlow("celebrated_dragons", "").first())
        repo.graduateDragon(dragon.id)
        assertEquals("GRADUATED", repo.allDragons.first().single().status)
        assertNull(repo.getActiveHatchingDragon().first())
    }

    // --- Extra jobs and the money jars ---

    @Test
    fun extraJobWaitsForApprovalApprovalPaysTheSplitOnceAndUndoTakesItBack() = runTest {
        // Save 50 % and give 10 %: a 500-cent job pays 250 to SAVE, 50 to GIVE and the remaining
        // 200 to SPEND.
        repo.saveSetting("jar_split_save", "50")
        repo.saveSetting("jar_split_give", "10")
        val car = dao.insertTask(Task(title = "Wash the car", iconName = "car", isExtraJob = true, rewardCents = 500))
        // An extra job earns no stars and waits as a pending completion with no money paid.
        assertEquals(0, repo.completeTask(car, day, false))
        val pending = dao.getPendingCompletions().first().single()
        assertEquals(listOf(0, 0, 0), balances())
        repo.approveCompletionTransaction(pending.id)
        // Approving again must not pay twice.
        repo.approveCompletionTransaction(pending.id)
        assertEquals(listOf(250, 200, 50), balances())
        assertEquals("APPROVED", dao.getCompletionById(pending.id)!!.status)
        assertTrue(dao.getPendingCompletions().first().isEmpty())
        // Undoing an approved job takes the whole split back out of the jars.
        repo.undoCompletion(car, day)
        assertEquals(listOf(0, 0, 0), balances())
    }

    @Test
    fun rejectedExtraJobPaysNothing() = runTest {
        val car = dao.insertTask(Task(title = "Wash the car", iconName = "car", isExtraJob = true, rewardCents = 500))
        repo.completeTask(car, day, false)
        val pending = dao.getPendingCompletions().first().single()
        repo.rejectCompletionTransaction(pending.id)
        // Once rejected, a later approval does not change the status or pay anything.
        repo.approveCompletionTransaction(pending.id)
        assertEquals("REJECTED", dao.getCompletionById(pending.id)!!.status)
        assertTrue(repo.getAllLedgerEntries().first().isEmpty())
    }

    @Test
    fun balancesSumTheLedgerAndCountingSetsTheCountedAmount() = runTest {
        repo.addLedgerEntry(LedgerEntry(jarType = "SPEND", amountCents = 300, transactionType = "COMMISSION"))
        repo.addLedgerEntry(LedgerEntry(jarType = "SPEND", amountCents = -120, transactionType = "SPEND"))
        assertEquals(listOf(0, 180, 0), balances())
        // SPEND sums to 300 − 120 = 180; counting 150 adds a RECONCILIATION entry of 150 − 180 =
        // −30.
        repo.reconcileJar("SPEND", 150)
        assertEquals(listOf(0, 150, 0), balances())
        assertEquals(-30, repo.getAllLedgerEntries().first().single { it.transactionType == "RECONCILIATION" }.amountCents)
    }

    // --- Settings, layers and modules ---

    @Test
    fun settingsAreReadBackUnderTheirReadersKeys() = runTest {
        repo.setVoiceVolume(0.5f)
        repo.setSpeechRate(0.8f)
        repo.setSoundEffectsOn(false)
        assertEquals("0.5", repo.getSettingFlow("voice_volume", "1.0").first())
        assertEquals("0.8", repo.getSettingFlow("speech_rate", "0.92").first())
        assertEquals("false", repo.getSettingFlow("sound_effects", "true").first())
        // An unset key yields the default passed in.
        assertEquals("Lina", repo.getSettingFlow("child_name", "Lina").first())
    }

    @Test
    fun layerAndModuleGatesFollowTheirRows() = runTest {
        val gate = repo.isMoneyLayerEnabled()
        // Unlimited buffering lets the collector send each emission without waiting on the
        // receiver.
        val seen = Channel<Boolean>(Channel.UNLIMITED)
        val watcher = launch(Dispatchers.IO) { gate.collect { seen.send(it) } }
        // The money layer is off until its setting row says "true"; the flow then emits the new
        // value.
        assertFalse(seen.receive())
        repo.saveSetting("money_layer_enabled", "true")
        assertTrue(seen.receive())
        watcher.cancel()
        assertFalse(repo.isDragonLayerEnabled().first())
        assertFalse(repo.isModuleEnabled("space").first())
        // A module row switches its gate; there is no row for space here until this insert.
        dao.insertModule(AppModule("space", true, "REVEALED"))
        assertTrue(repo.isModuleEnabled("space").first())
    }
}
