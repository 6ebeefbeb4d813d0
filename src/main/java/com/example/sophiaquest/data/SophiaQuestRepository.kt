/*
 * Keeps the Room-backed state for chores, dragon eggs, money jars, space progress and key-value
 * settings, reading it as Flows and changing it through suspend calls. A chore completion takes
 * one of two routes. A routine chore records a completion and adds its stars to the dragon picked
 * from the dragon list and the stored selection, which can hatch the egg. An extra job records a
 * commission and, once approved, splits its reward into jar ledger rows. Undo reverses either
 * route. starMutex serialises dragon star changes and ledgerMutex serialises ledger writes. Where
 * a call uses both a transaction and a mutex, the transaction is opened first.
 */
package com.example.sophiaquest.data

import androidx.room.withTransaction
import com.example.sophiaquest.space.sky.SkyAlignment
import com.example.sophiaquest.ui.kid.SaveActiveCosmeticAction
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Setting keys; internal, so the rest of the module reads and writes the same rows through them.
 */
internal const val KEY_BACKUP = "backup_json"
internal const val KEY_API_KEYS = "api_keys_json"
internal const val KEY_PENDING_RESTORE = "pending_restore_json"
internal const val KEY_SELECTED_DRAGON = "selected_active_dragon_id"

// ── Repository ──

class SophiaQuestRepository(internal val dao: SophiaQuestDao, private val database: SophiaQuestDatabase) {

    /**
     * Guards the check-then-write steps on completions and dragon stars. Kotlin's Mutex is not
     * reentrant, so code holding it calls only the NoLock helpers, never a method that locks
     * again.
     */
    internal val starMutex = Mutex()
    /**
     * Guards ledger writes and the duplicate check on extra-job completions. postCommission takes
     * this lock itself, so callers must not already hold it.
     */
    internal val ledgerMutex = Mutex()

    companion object {
        /** Today as yyyy-MM-dd, the form completions store and compare. */
        fun getCurrentDateString(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    /**
     * Room runs the whole block in one database transaction and rolls it back if the block throws.
     */
    suspend fun <T> runTransaction(block: suspend () -> T): T =
        database.withTransaction { block() }

    // ── Settings and gates ──

    fun getSettingFlow(key: String, defaultValue: String): Flow<String> = SettingValueFlow(dao.getSettingFlow(key), defaultValue)

    suspend fun saveSetting(key: String, value: String) = dao.saveSetting(Setting(key, value))

    /**
     * Null when no row exists for the key.
     */
    suspend fun getSettingValue(key: String): String? = dao.getSettingValue(key)

    /**
     * The raw row flow; callers below map it to its value, so a missing row reaches them as null.
     */
    internal fun setting(key: String): Flow<Setting?> = dao.getSettingFlow(key)

    fun isDragonLayerEnabled(): Flow<Boolean> = DragonLayerEnabledFlow(setting("dragon_layer_enabled").map { it?.value })

    fun isMoneyLayerEnabled(): Flow<Boolean> = MoneyLayerEnabledFlow(setting("money_layer_enabled").map { it?.value })

    fun isModuleEnabled(moduleId: String): Flow<Boolean> = ModuleEnabledFlow(dao.getModule(moduleId))

    /** The grown-ups' switch for a module such as Space; a module with no row yet gets one. */
    suspend fun setModuleEnabled(moduleId: String, enabled: Boolean) =
        dao.insertModule((dao.getModule(moduleId).first() ?: AppModule(moduleId, enabled)).copy(isEnabled = enabled))

    // ── Chores ──

    fun getActiveTasks(): Flow<List<Task>> = dao.getActiveTasks()

    /**
     * Takes the yyyy-MM-dd form that getCurrentDateString produces, since completions are stored
     * and matched on that text.
     */
    fun getCompletionsForDate(date: String): Flow<List<TaskCompletion>> = dao.getCompletionsForDate(date)

    /**
     * A fresh install gets the default chores, the module rows as MIGRATION_3_4 seeds them and a
     * first dragon egg; each part is seeded only while its table is empty.
     */
    suspend fun seedDefaultsIfEmpty() {
        // Checks only active tasks, so chores are seeded again if every existing one is inactive.
        if (dao.getActiveTasks().first().isEmpty()) DefaultChores.list.forEach { dao.insertTask(it) }
        if (dao.getAllModules().first().isEmpty()) {
            // These three modules start enabled and REVEALED, while space starts disabled.
            listOf("routine", "nook", "jars").forEach { dao.insertModule(AppModule(it, true, "REVEALED")) }
            dao.insertModule(AppModule("space", false))
        }
        if (dao.getAllDragonProgress().first().isEmpty()) {
            dao.insertDragonProgress(DragonHatchProgress(dragonName = "Ember", dragonType = "Fire"))
        }
    }

    /**
     * Returns the stars awarded. It returns 0 for a missing task, for any extra job and for a
     * chore already completed on that date.
     */
    suspend fun completeTask(taskId: Long, date: String, autoApprove: Boolean): Int = runTransaction {
        val task = dao.getTaskById(taskId) ?: return@runTransaction 0
        if (task.isExtraJob) {
            var newCompletionId: Long? = null
            var approved = false
            ledgerMutex.withLock {
                val existing = dao.getCompletion(taskId, date)
                // A second tap on the same day inserts nothing and posts nothing.
                if (existing != null) return@withLock
                val status = if (autoApprove) "APPROVED" else "PENDING_APPROVAL"
                val completion = TaskCompletion(
                    taskId = taskId,
                    completionDate = date,
                    completionType = "COMMISSION",
                    status = status,
                    starsAwarded = 0
                )
                newCompletionId = dao.insertCompletion(completion)
                approved = autoApprove
            }
            // The commission is posted after the ledger lock has been released
            if (approved) newCompletionId?.let { postCommission(ApprovedCommission(it, task.rewardCents)) }
            return@runTransaction 0
        }

        starMutex.withLock {
            // Check if already completed on this date
            val existing = dao.getCompletion(taskId, date)
            if (existing != null) return@withLock 0

            // The chore's date, not today, decides the schedule, so back-dated completions get the
            // same stars on every replay.
            val cal = Calendar.getInstance().apply {
                time = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date) ?: Date()
            }
            val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)

            // For example, day 12 pays NOW_AND_THEN (12 % 4 == 0) but not MOST_DAYS (12 % 3 == 0);
            // day 13 pays MOST_DAYS only. Unknown schedules pay like CONTINUOUS.
            val starReward = when (task.reinforcementSchedule) {
                "CONTINUOUS" -> task.starReward
                "NOW_AND_THEN" -> if (dayOfYear % 4 == 0) task.starReward else 0
                "MOST_DAYS" -> if (dayOfYear % 3 != 0) task.starReward else 0
                "ON_HER_OWN" -> 0
                else -> task.starReward
            }

            // A dragon is looked up only when there are stars to give, so zero-star completions
            // carry no awardedToDragonId.
            val progress = if (starReward > 0) resolveAwardDragonNoLock() else null

            val completion = TaskCompletion(
                taskId = taskId,
                completionDate = date,
                completionType = "ROUTINE",
                status = "COMPLETED",
                starsAwarded = starReward,
                awardedToDragonId = progress?.id
            )
            dao.insertCompletion(completion)

            // With no dragon available the stars are still recorded on the completion, but no egg
            // is credited.
            if (starReward > 0 && progress != null) {
                awardStarsToDragon(progress, starReward)
            }
            starReward
        }
    }

    // Reverses a task completion: regular tasks give back their dragon stars,
    // approved extra jobs get an offsetting spend entry in the ledger.
    suspend fun undoCompletion(taskId: Long, date: String) {
        runTransaction {
            val task = dao.getTaskById(taskId) ?: return@runTransaction
            if (!task.isExtraJob) {
                starMutex.withLock {
                    // withLock is inline, so this return leaves the whole transaction block and
                    // the lock is still released.
                    val completion = dao.getCompletion(taskId, date) ?: return@runTransaction
                    if (completion.starsAwarded > 0) {
                        // firstOrNull yields null only if the flow completes without emitting; the
                        // list then counts as empty.
                        val progressList = dao.getAllDragonProgress().firstOrNull() ?: emptyList()
                        // Stars go back to the dragon that earned them. If that dragon is not
                        // found, the current award dragon takes the deduction instead.
                        val progress = progressList.find { it.id == completion.awardedToDragonId }
                            ?: resolveAwardDragonNoLock()
                        if (progress != null) {
                            deductStarsFromDragon(progress, completion.starsAwarded)
                        }
                    }
                    dao.deleteCompletion(taskId, date)
                }
            } else {
                ledgerMutex.withLock {
                    val completion = dao.getCompletion(taskId, date) ?: return@runTransaction
                    // A pending commission never reached the ledger, so only the completion row is
                    // deleted.
                    if (completion.status == "APPROVED") {
                        // The earlier ledger entries stay; each jar's share gets a row that
                        // offsets it, e.g. a 200-cent SAVE share adds -200 to SAVE.
                        dao.getAllLedgerEntries().first().filter { it.approvedCompletionId == completion.id }.forEach { share ->
                            dao.insertLedgerEntry(
                                LedgerEntry(
                                    jarType = share.jarType,
                                    amountCents = -share.amountCents,
                                    transactionType = "RECONCILIATION",
                                    approvedCompletionId = completion.id,
                                    note = "Undo completed commission: ${task.title}"
                                )
                            )
                        }
                    }
                    // The completion is deleted after its offsets are written, while the rows
                    // still match completion.id.
                    dao.deleteCompletion(taskId, date)
                }
            }
        }
    }

    // ── Dragons ──

    val allDragons: Flow<List<DragonHatchProgress>> get() = dao.getAllDragonProgress()

    /** The selected dragon while it is ACTIVE, else the first ACTIVE one; hatched ones included. */
    fun getActiveHatchingDragon(): Flow<DragonHatchProgress?> =
        combine(allDragons, getSettingFlow("celebrated_dragons", ""), setting(KEY_SELECTED_DRAGON)) { dragons, celebrated, selected ->
            selectActiveHatchingDragon(dragons, celebrated, selected?.value)
        }

    // Transaction first, then starMutex, in the order completeTask takes them: the other order deadlocks.
    suspend fun ensureDragonSelected() = runTransaction { starMutex.withLock { ensureDragonSelectedNoLock() } }

    /** Stores the id of the dragon that stars go to, when it differs from the stored one. */
    internal suspend fun ensureDragonSelectedNoLock() {
        // With no eligible dragon the method returns early and leaves any stored selection
        // unchanged.
        val id = resolveAwardDragonNoLock()?.id?.toString() ?: return
        if (getSettingValue(KEY_SELECTED_DRAGON) != id) saveSetting(KEY_SELECTED_DRAGON, id)
    }

    /**
     * The repair runs inside one transaction, so a failure rolls back all its writes.
     */
    suspend fun repairStarsIfNeeded() = runTransaction { SophiaQuestRepositoryRepairStarsTransaction(this)() }

    /**
     * Reads the current dragon list and stored selection on every call and takes no lock;
     * completeTask, undoCompletion and ensureDragonSelected call it while holding starMutex.
     */
    internal suspend fun resolveAwardDragonNoLock(): DragonHatchProgress? =
        SophiaQuestRepositorySelectedActiveDragon()(dao.getAllDragonProgress().first(), getSettingValue(KEY_SELECTED_DRAGON))

    /** The egg hatches when its earned stars reach the required stars. */
    internal suspend fun awardStarsToDragon(progress: DragonHatchProgress, stars: Int) {
        // Example: earned 8 of 10 plus 3 stars gives 11, so an unhatched egg hatches as a
        // HATCHLING with 1 sky star. An egg that has already hatched only gains to its count.
        val earned = progress.earnedStars + stars
        dao.updateDragonProgress(
            if (progress.isHatched || earned < progress.requiredStars) progress.withEarnedStars(earned)
            else progress.withEarnedStars(earned).copy(isHatched = true, hatchTimestamp = System.currentTimeMillis(), stage = "HATCHLING")
        )
    }

    /**
     * The total never drops below zero (2 minus 5 gives 0), and isHatched is left as it was.
     */
    internal suspend fun deductStarsFromDragon(progress: DragonHatchProgress, stars: Int) =
        dao.updateDragonProgress(progress.withEarnedStars((progress.earnedStars - stars).coerceAtLeast(0)))

    /** [earned] stars, of which those past the required stars are the dragon's sky stars. */
    private fun DragonHatchProgress.withEarnedStars(earned: Int) =
        copy(earnedStars = earned, skyStarsCount = (earned - requiredStars).coerceAtLeast(0))

    suspend fun acknowledgeDragonHatch(dragonId: Long) {
        // A missing or empty setting splits to a single empty string, which the filter drops, so
        // the list starts empty.
        val ids = getSettingValue("celebrated_dragons").orEmpty().split(",").filter { it.isNotEmpty() }
        // Adds each dragon id once, so repeated acknowledgements leave the list unchanged.
        if (dragonId.toString() !in ids) saveSetting("celebrated_dragons", (ids + dragonId.toString()).joinToString(","))
    }

    /**
     * Stores the id as given, without checking that such a dragon exists.
     */
    suspend fun selectActiveDragon(dragonId: Long) = saveSetting(KEY_SELECTED_DRAGON, dragonId.toString())

    /** Keeps, for the Dragon Sky's scrapbook, the chores whose completions credited the dragon. */
    suspend fun graduateDragon(dragonId: Long) = starMutex.withLock {
        // Takes starMutex without a transaction. An unknown id changes nothing.
        val dragon = dao.getAllDragonProgress().first().find { it.id == dragonId } ?: return@withLock
        // Task titles are joined with commas; a dragon credited by no chore stores null rather
        // than an empty string.
        val routines = dao.getTitlesOfTasksAwardedToDragon(dragonId).joinToString(",").ifEmpty { null }
        dao.updateDragonProgress(dragon.copy(status = "GRADUATED", graduatedTimestamp = System.currentTimeMillis(), grewUpOnRoutines = routines))
    }

    suspend fun dressUpCosmetic(type: String) = SaveActiveCosmeticAction(this, type).invoke()

    // ── Jars ──

    fun getJarBalance(jarType: String): Flow<Cents> = JarBalanceFlow(dao.getJarBalance(jarType), jarType)

    fun getActiveSaveGoal(): Flow<SaveGoal?> = dao.getActiveSaveGoal()

    fun getAllLedgerEntries(): Flow<List<LedgerEntry>> = dao.getAllLedgerEntries()

    /**
     * Holding ledgerMutex keeps this insert from landing between reconcileJar's balance read and
     * its write.
     */
    suspend fun addLedgerEntry(entry: LedgerEntry) = ledgerMutex.withLock { dao.insertLedgerEntry(entry) }

    /** Records the difference between the counted amount and the jar's balance. */
    suspend fun reconcileJar(jarType: String, countedCents: Int) = ledgerMutex.withLock {
        // A jar with no balance counts as 0. Example: counted 500 against a balance of 350 posts
        // +150. An equal count still posts a 0-cent row.
        val delta = countedCents - (dao.getJarBalance(jarType).first() ?: 0)
        dao.insertLedgerEntry(LedgerEntry(jarType = jarType, amountCents = delta, transactionType = "RECONCILIATION", note = "Counted $countedCents"))
    }

    /**
     * Splits the reward over SAVE and GIVE by their jar_split settings; SPEND takes the rest, so
     * rounding loses no cent.
     */
    internal suspend fun postCommission(commission: ApprovedCommission) = ledgerMutex.withLock {
        // Integer division rounds each share down. Example: 333 cents at the default 40/20 gives
        // SAVE 133 and GIVE 66, and SPEND takes the remaining 134.
        val save = commission.rewardCents * (getSettingValue("jar_split_save")?.toIntOrNull() ?: 40) / 100
        val give = commission.rewardCents * (getSettingValue("jar_split_give")?.toIntOrNull() ?: 20) / 100
        // Zero shares are dropped, so a 1-cent reward writes only a 1-cent SPEND row.
        listOf("SAVE" to save, "SPEND" to commission.rewardCents - save - give, "GIVE" to give).filter { it.second != 0 }.forEach { (jar, cents) ->
            dao.insertLedgerEntry(LedgerEntry(jarType = jar, amountCents = cents, transactionType = "COMMISSION", approvedCompletionId = commission.completionId))
        }
    }

    // ── Space ──

    suspend fun addSpaceSticker(id: String) = dao.insertSpaceProgress(SpaceProgress(id, "STICKER"))

    suspend fun addSpaceConstellation(id: String) = dao.insertSpaceProgress(SpaceProgress(id, "CONSTELLATION"))

    suspend fun resetSpaceProgress() = dao.clearSpaceProgress()

    /**
     * Each part is stored as its own text setting, with coordinates written in Float.toString
     * form.
     */
    suspend fun setHomeCity(name: String, lat: Float, lon: Float) {
        saveSetting("home_city_name", name)
        saveSetting("home_city_lat", lat.toString())
        saveSetting("home_city_lon", lon.toString())
    }

    suspend fun setSpeechRate(rate: Float) = saveSetting("speech_rate", rate.toString())

    suspend fun setVoiceVolume(volume: Float) = saveSetting("voice_volume", volume.toString())

    suspend fun setSoundEffectsOn(on: Boolean) = saveSetting("sound_effects", on.toString())

    /**
     * Each offset reads as an empty string until it has been stored; parsing is left to the
     * reader.
     */
    internal val arOffsetW: Flow<String> get() = getSettingFlow("ar_offset_w", "")
    internal val arOffsetX: Flow<String> get() = getSettingFlow("ar_offset_x", "")
    internal val arOffsetY: Flow<String> get() = getSettingFlow("ar_offset_y", "")
    internal val arOffsetZ: Flow<String> get() = getSettingFlow("ar_offset_z", "")
    internal val arOffsetScaleText: Flow<String> get() = getSettingFlow("ar_offset_scale", "")

    /** Stores an AR alignment under the keys [spaceArAlignment] reads. */
    suspend fun setSpaceArAlignment(correction: SkyAlignment.Correction) =
        listOf("w", "x", "y", "z", "scale").zip(correction.rotation.toFloats().toList() + correction.scale.toFloat())
            .forEach { (part, value) -> saveSetting("ar_offset_$part", value.toString()) }

    /**
     * Removing the rows makes every arOffset flow fall back to its empty default.
     */
    suspend fun resetSpaceArAlignment() = listOf("w", "x", "y", "z", "scale").forEach { dao.deleteSetting("ar_offset_$it") }
}
