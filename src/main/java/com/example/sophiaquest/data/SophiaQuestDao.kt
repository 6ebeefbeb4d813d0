/*
 * Declares Room queries for tasks, daily task completions, modules, the money ledger, save goals,
 * dragon hatching progress, settings and space progress. Queries that return Flow emit again
 * whenever their table changes, while suspend functions run once and return. Completion rows carry
 * status strings such as PENDING_APPROVAL, COMPLETED and REJECTED, and the dragon star queries
 * read only COMPLETED rows. Jar balances are never stored: each one is the SUM of that jar's
 * ledger amounts, so a jar with no entries emits null rather than 0.
 */
package com.example.sophiaquest.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SophiaQuestDao {
    /**
     * Archived tasks are filtered out here but remain in the table.
     */
    @Query("SELECT * FROM tasks WHERE isArchived = 0 ORDER BY title ASC")
    fun getActiveTasks(): Flow<List<Task>>

    /**
     * Returns null when no task has this id.
     */
    @Query("SELECT * FROM tasks WHERE id = :id")
    suspend fun getTaskById(id: Long): Task?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertTask(task: Task): Long

    @Update
    suspend fun updateTask(task: Task)

    /**
     * Archiving only sets a flag, so completions and the dragon title join can still reach the
     * task.
     */
    @Query("UPDATE tasks SET isArchived = 1 WHERE id = :taskId")
    suspend fun archiveTask(taskId: Long)

    // Completions
    @Query("SELECT * FROM task_completions WHERE completionDate = :date")
    fun getCompletionsForDate(date: String): Flow<List<TaskCompletion>>

    /**
     * Oldest first, so approvals are listed in the order the chores were submitted.
     */
    @Query("SELECT * FROM task_completions WHERE status = 'PENDING_APPROVAL' ORDER BY timestamp ASC")
    fun getPendingCompletions(): Flow<List<TaskCompletion>>

    /**
     * Returns null when the row is missing, for example after deleteCompletionById.
     */
    @Query("SELECT * FROM task_completions WHERE id = :id")
    suspend fun getCompletionById(id: Long): TaskCompletion?

    @Query("SELECT * FROM task_completions WHERE taskId = :taskId AND completionDate = :date LIMIT 1")
    suspend fun getCompletion(taskId: Long, date: String): TaskCompletion?

    /**
     * REPLACE lets approve and reject write a copy of the row under the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCompletion(completion: TaskCompletion): Long

    /**
     * Removes one row by id, whereas deleteCompletion below removes every row for a task and date.
     */
    @Query("DELETE FROM task_completions WHERE id = :completionId")
    suspend fun deleteCompletionById(completionId: Long)

    /**
     * getCompletion reads only one row with LIMIT 1, but this delete removes all matching rows.
     */
    @Query("DELETE FROM task_completions WHERE taskId = :taskId AND completionDate = :date")
    suspend fun deleteCompletion(taskId: Long, date: String)

    /**
     * Counts only completions that were not rejected; dates compare as strings, so they must sort
     * lexically.
     */
    @Query("SELECT COUNT(*) FROM task_completions WHERE taskId = :taskId AND completionDate >= :startDate AND status != 'REJECTED'")
    suspend fun getCompletionCountSince(taskId: Long, startDate: String): Int

    // Modules
    @Query("SELECT * FROM modules ORDER BY moduleId ASC")
    fun getAllModules(): Flow<List<AppModule>>

    /**
     * Emits null while the module is absent and emits again once it is inserted.
     */
    @Query("SELECT * FROM modules WHERE moduleId = :moduleId")
    fun getModule(moduleId: String): Flow<AppModule?>

    /**
     * REPLACE overwrites any row that conflicts on a unique key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertModule(module: AppModule)

    /**
     * Matches by primary key; a module that was never inserted is left unwritten.
     */
    @Update
    suspend fun updateModule(module: AppModule)

    // Ledger
    @Query("SELECT * FROM ledger_entries ORDER BY timestamp DESC")
    fun getAllLedgerEntries(): Flow<List<LedgerEntry>>

    /**
     * This DAO declares no update or delete for ledger_entries, so entries here are only appended.
     * An id of 0 lets Room generate the key.
     */
    @Insert
    suspend fun insertLedgerEntry(entry: LedgerEntry): Long

    // Save Goals
    @Query("SELECT * FROM save_goals WHERE isActive = 1 LIMIT 1")
    fun getActiveSaveGoal(): Flow<SaveGoal?>

    /**
     * Newest goal first, including goals that are inactive or already achieved.
     */
    @Query("SELECT * FROM save_goals ORDER BY createdTimestamp DESC")
    fun getAllSaveGoals(): Flow<List<SaveGoal>>

    /**
     * This insert does not clear isActive on other goals. Switching goals needs updateSaveGoal on
     * the old goal so that the LIMIT 1 active query returns the new one.
     */
    @Insert
    suspend fun insertSaveGoal(goal: SaveGoal): Long

    @Update
    suspend fun updateSaveGoal(goal: SaveGoal)

    // Derive jar balances
    @Query("SELECT SUM(amountCents) FROM ledger_entries WHERE jarType = :jarType")
    fun getJarBalance(jarType: String): Flow<Int?>

    // Dragon progress
    @Query("SELECT * FROM dragon_hatch_progress WHERE isHatched = 0 ORDER BY earnedStars DESC, id ASC LIMIT 1")
    fun getActiveHatchingDragon(): Flow<DragonHatchProgress?>

    /**
     * Same order as getActiveHatchingDragon, with hatched and graduated dragons kept in.
     */
    @Query("SELECT * FROM dragon_hatch_progress ORDER BY earnedStars DESC, id ASC")
    fun getAllDragonProgress(): Flow<List<DragonHatchProgress>>

    /**
     * Returns the generated row id, which the star queries use as dragonId.
     */
    @Insert
    suspend fun insertDragonProgress(progress: DragonHatchProgress): Long

    /**
     * Writes the whole row back by id.
     */
    @Update
    suspend fun updateDragonProgress(progress: DragonHatchProgress)

    /**
     * COALESCE turns the empty-set NULL into 0. For example, completed rows with 3 and 2 stars
     * plus a pending row with 4 give 5.
     */
    @Query("SELECT COALESCE(SUM(starsAwarded), 0) FROM task_completions WHERE awardedToDragonId = :dragonId AND status = 'COMPLETED'")
    suspend fun sumStarsAwardedToDragon(dragonId: Long): Int

    /**
     * Hands every completed, unassigned star completion to this dragon and returns the rows
     * changed.
     */
    @Query("UPDATE task_completions SET awardedToDragonId = :dragonId WHERE awardedToDragonId IS NULL AND status = 'COMPLETED' AND starsAwarded > 0")
    suspend fun attributeUnassignedRoutineStars(dragonId: Long): Int

    /**
     * Each chore once, by title, whose completions credited this dragon.
     */
    @Query("SELECT DISTINCT tasks.title FROM tasks JOIN task_completions ON task_completions.taskId = tasks.id WHERE task_completions.awardedToDragonId = :dragonId ORDER BY tasks.title ASC")
    suspend fun getTitlesOfTasksAwardedToDragon(dragonId: Long): List<String>

    // Settings
    @Query("SELECT value FROM settings WHERE `key` = :key")
    suspend fun getSettingValue(key: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSetting(setting: Setting)

    /**
     * Emits null once deleteSetting removes the key.
     */
    @Query("SELECT * FROM settings WHERE `key` = :key")
    fun getSettingFlow(key: String): Flow<Setting?>

    /**
     * Deleting a missing key is a no-op.
     */
    @Query("DELETE FROM settings WHERE `key` = :key")
    suspend fun deleteSetting(key: String)

    // Space progress stats
    @Query("SELECT * FROM space_progress WHERE type = 'STICKER' ORDER BY id ASC")
    fun getSpaceStickers(): Flow<List<SpaceProgress>>

    /**
     * Ordered by id, so order is stable.
     */
    @Query("SELECT * FROM space_progress WHERE type = 'CONSTELLATION' ORDER BY id ASC")
    fun getSpaceConstellations(): Flow<List<SpaceProgress>>

    /**
     * REPLACE overwrites a row that conflicts on a key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSpaceProgress(progress: SpaceProgress)

    /**
     * Clears stickers, constellations and any other type at once.
     */
    @Query("DELETE FROM space_progress")
    suspend fun clearSpaceProgress()
}
