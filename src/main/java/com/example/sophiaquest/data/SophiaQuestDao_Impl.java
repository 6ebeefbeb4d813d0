/*
 * Runs every query and write of the app's main DAO over Room's SQLite connection API. Each public
 * method hands a fixed SQL string and its arguments to a few shared helpers: writes go through
 * DBUtil.performSuspending inside a transaction, one-shot reads run read-only outside one, and
 * Flow reads are built with FlowUtil.createFlow on the single table they name. Arguments and
 * entity fields are bound by position through __bind, and each result row becomes an entity
 * through a static reader that looks its columns up by name. The insert and update adapters are
 * built once in the constructor and reused for every call.
 */
package com.example.sophiaquest.data;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * DAO for chores, completions, modules, the ledger, save goals, dragons, settings and space
 * progress. Reads and writes run as suspending calls; Flow reads re-query when their table changes.
 * Rows are read by column name, so tables that migrations extended read the same as fresh ones.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SophiaQuestDao_Impl implements SophiaQuestDao {
  private final RoomDatabase __db;

  // Each adapter pairs one SQL statement with a Values lambda, and the lambda's array must list
  // the fields in exactly the order of the statement's placeholders, or columns receive each
  // other's values.
  private final EntityInsertAdapter<Task> __insertAdapterOfTask;

  // Update adapters bind the id a second time as the last argument, for the WHERE clause; an
  // entity whose id matches no row updates nothing and raises no error.
  private final EntityDeleteOrUpdateAdapter<Task> __updateAdapterOfTask;

  private final EntityInsertAdapter<TaskCompletion> __insertAdapterOfTaskCompletion;

  private final EntityInsertAdapter<AppModule> __insertAdapterOfAppModule;

  private final EntityDeleteOrUpdateAdapter<AppModule> __updateAdapterOfAppModule;

  private final EntityInsertAdapter<LedgerEntry> __insertAdapterOfLedgerEntry;

  private final EntityInsertAdapter<SaveGoal> __insertAdapterOfSaveGoal;

  private final EntityDeleteOrUpdateAdapter<SaveGoal> __updateAdapterOfSaveGoal;

  private final EntityInsertAdapter<DragonHatchProgress> __insertAdapterOfDragonHatchProgress;

  private final EntityDeleteOrUpdateAdapter<DragonHatchProgress> __updateAdapterOfDragonHatchProgress;

  private final EntityInsertAdapter<Setting> __insertAdapterOfSetting;

  private final EntityInsertAdapter<SpaceProgress> __insertAdapterOfSpaceProgress;

  public SophiaQuestDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // An id of 0 is bound through nullif(?, 0), so SQLite assigns the next id.
    this.__insertAdapterOfTask = __insertAdapter("INSERT OR IGNORE INTO `tasks` (`id`,`title`,`iconName`,`isExtraJob`,`starReward`,`rewardCents`,`audioNotePath`,`createdAt`,`isArchived`,`schedule`,`reinforcementSchedule`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)",
        (e) -> new Object[] {e.getId(), e.getTitle(), e.getIconName(), e.isExtraJob(), e.getStarReward(), e.getRewardCents(), e.getAudioNotePath(), e.getCreatedAt(), e.isArchived(), e.getSchedule(), e.getReinforcementSchedule()});
    // SET `id` = ? writes back the same id the row is matched on, so the row keeps its key.
    this.__updateAdapterOfTask = __updateAdapter("UPDATE OR ABORT `tasks` SET `id` = ?,`title` = ?,`iconName` = ?,`isExtraJob` = ?,`starReward` = ?,`rewardCents` = ?,`audioNotePath` = ?,`createdAt` = ?,`isArchived` = ?,`schedule` = ?,`reinforcementSchedule` = ? WHERE `id` = ?",
        (e) -> new Object[] {e.getId(), e.getTitle(), e.getIconName(), e.isExtraJob(), e.getStarReward(), e.getRewardCents(), e.getAudioNotePath(), e.getCreatedAt(), e.isArchived(), e.getSchedule(), e.getReinforcementSchedule(), e.getId()});
    // OR REPLACE: approve and reject write a copy of the row under its own id.
    this.__insertAdapterOfTaskCompletion = __insertAdapter("INSERT OR REPLACE INTO `task_completions` (`id`,`taskId`,`completionDate`,`completionType`,`status`,`timestamp`,`starsAwarded`,`awardedToDragonId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)",
        (e) -> new Object[] {e.getId(), e.getTaskId(), e.getCompletionDate(), e.getCompletionType(), e.getStatus(), e.getTimestamp(), e.getStarsAwarded(), e.getAwardedToDragonId()});
    // OR REPLACE makes insertModule an upsert keyed on moduleId: inserting a module whose moduleId
    // already exists overwrites its isEnabled and disclosureState.
    this.__insertAdapterOfAppModule = __insertAdapter("INSERT OR REPLACE INTO `modules` (`moduleId`,`isEnabled`,`disclosureState`) VALUES (?,?,?)",
        (e) -> new Object[] {e.getModuleId(), e.isEnabled(), e.getDisclosureState()});
    this.__updateAdapterOfAppModule = __updateAdapter("UPDATE OR ABORT `modules` SET `moduleId` = ?,`isEnabled` = ?,`disclosureState` = ? WHERE `moduleId` = ?",
        (e) -> new Object[] {e.getModuleId(), e.isEnabled(), e.getDisclosureState(), e.getModuleId()});
    // OR ABORT: a ledger entry carrying an id that already exists fails with a constraint error
    // and the surrounding transaction rolls back instead of replacing the earlier entry; an id of
    // 0 still gets a fresh id through nullif.
    this.__insertAdapterOfLedgerEntry = __insertAdapter("INSERT OR ABORT INTO `ledger_entries` (`id`,`jarType`,`amountCents`,`transactionType`,`approvedCompletionId`,`note`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?)",
        (e) -> new Object[] {e.getId(), e.getJarType(), e.getAmountCents(), e.getTransactionType(), e.getApprovedCompletionId(), e.getNote(), e.getTimestamp()});
    this.__insertAdapterOfSaveGoal = __insertAdapter("INSERT OR ABORT INTO `save_goals` (`id`,`name`,`imageRef`,`targetCents`,`createdTimestamp`,`achievedTimestamp`,`isActive`) VALUES (nullif(?, 0),?,?,?,?,?,?)",
        (e) -> new Object[] {e.getId(), e.getName(), e.getImageRef(), e.getTargetCents(), e.getCreatedTimestamp(), e.getAchievedTimestamp(), e.isActive()});
    this.__updateAdapterOfSaveGoal = __updateAdapter("UPDATE OR ABORT `save_goals` SET `id` = ?,`name` = ?,`imageRef` = ?,`targetCents` = ?,`createdTimestamp` = ?,`achievedTimestamp` = ?,`isActive` = ? WHERE `id` = ?",
        (e) -> new Object[] {e.getId(), e.getName(), e.getImageRef(), e.getTargetCents(), e.getCreatedTimestamp(), e.getAchievedTimestamp(), e.isActive(), e.getId()});
    this.__insertAdapterOfDragonHatchProgress = __insertAdapter("INSERT OR ABORT INTO `dragon_hatch_progress` (`id`,`dragonName`,`dragonType`,`requiredStars`,`earnedStars`,`isHatched`,`hatchTimestamp`,`isAllowancePaid`,`stage`,`status`,`graduatedTimestamp`,`grewUpOnRoutines`,`skyStarsCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)",
        (e) -> new Object[] {e.getId(), e.getDragonName(), e.getDragonType(), e.getRequiredStars(), e.getEarnedStars(), e.isHatched(), e.getHatchTimestamp(), e.isAllowancePaid(), e.getStage(), e.getStatus(), e.getGraduatedTimestamp(), e.getGrewUpOnRoutines(), e.getSkyStarsCount()});
    this.__updateAdapterOfDragonHatchProgress = __updateAdapter("UPDATE OR ABORT `dragon_hatch_progress` SET `id` = ?,`dragonName` = ?,`dragonType` = ?,`requiredStars` = ?,`earnedStars` = ?,`isHatched` = ?,`hatchTimestamp` = ?,`isAllowancePaid` = ?,`stage` = ?,`status` = ?,`graduatedTimestamp` = ?,`grewUpOnRoutines` = ?,`skyStarsCount` = ? WHERE `id` = ?",
        (e) -> new Object[] {e.getId(), e.getDragonName(), e.getDragonType(), e.getRequiredStars(), e.getEarnedStars(), e.isHatched(), e.getHatchTimestamp(), e.isAllowancePaid(), e.getStage(), e.getStatus(), e.getGraduatedTimestamp(), e.getGrewUpOnRoutines(), e.getSkyStarsCount(), e.getId()});
    // Settings and space progress use text keys without nullif, so the caller's key is stored as
    // given and a repeated key replaces its row; this is what makes saveSetting an upsert.
    this.__insertAdapterOfSetting = __insertAdapter("INSERT OR REPLACE INTO `settings` (`key`,`value`) VALUES (?,?)",
        (e) -> new Object[] {e.getKey(), e.getValue()});
    this.__insertAdapterOfSpaceProgress = __insertAdapter("INSERT OR REPLACE INTO `space_progress` (`id`,`type`) VALUES (?,?)",
        (e) -> new Object[] {e.getId(), e.getType()});
  }

  // --- Tasks ---

  @Override
  public Flow<List<Task>> getActiveTasks() {
    // Archived tasks stay in the table and are only filtered out here, so completions and
    // getTitlesOfTasksAwardedToDragon can still join to them; ordering uses SQLite's default
    // binary collation, so "Zebra" sorts before "apple".
    return __flowOfList("tasks", "SELECT * FROM tasks WHERE isArchived = 0 ORDER BY title ASC", SophiaQuestDao_Impl::__readTask);
  }

  @Override
  public Object getTaskById(final long id, final Continuation<? super Task> $completion) {
    // Returns null when no task has the id, because __queryOne yields null for an empty result.
    return __readOne("SELECT * FROM tasks WHERE id = ?", SophiaQuestDao_Impl::__readTask, $completion, id);
  }

  @Override
  public Object insertTask(final Task task, final Continuation<? super Long> $completion) {
    // The null check throws before any database work is scheduled; the other inserts and the
    // __insert and __update helpers do the same.
    if (task == null) throw new NullPointerException();
    // IGNORE returns -1 when the row was not inserted.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> __insertAdapterOfTask.insertAndReturnId(_connection, task), $completion);
  }

  @Override
  public Object updateTask(final Task task, final Continuation<? super Unit> $completion) {
    return __update(__updateAdapterOfTask, task, $completion);
  }

  // Marks the task archived instead of deleting it, so its completions keep a valid taskId and its
  // title can still be looked up.
  @Override
  public Object archiveTask(final long taskId, final Continuation<? super Unit> $completion) {
    return __write("UPDATE tasks SET isArchived = 1 WHERE id = ?", $completion, taskId);
  }

  // --- Completions ---

  @Override
  public Flow<List<TaskCompletion>> getCompletionsForDate(final String date) {
    // Re-emits whenever any row of task_completions changes, even on other dates, because the Flow
    // watches the whole table.
    return __flowOfList("task_completions", "SELECT * FROM task_completions WHERE completionDate = ?", SophiaQuestDao_Impl::__readTaskCompletion, date);
  }

  @Override
  public Flow<List<TaskCompletion>> getPendingCompletions() {
    // Only rows whose status is exactly PENDING_APPROVAL, oldest first by timestamp.
    return __flowOfList("task_completions", "SELECT * FROM task_completions WHERE status = 'PENDING_APPROVAL' ORDER BY timestamp ASC", SophiaQuestDao_Impl::__readTaskCompletion);
  }

  @Override
  public Object getCompletionById(final long id, final Continuation<? super TaskCompletion> $completion) {
    return __readOne("SELECT * FROM task_completions WHERE id = ?", SophiaQuestDao_Impl::__readTaskCompletion, $completion, id);
  }

  @Override
  public Object getCompletion(final long taskId, final String date, final Continuation<? super TaskCompletion> $completion) {
    // Returns null when the task has no completion on that date.
    return __readOne("SELECT * FROM task_completions WHERE taskId = ? AND completionDate = ? LIMIT 1", SophiaQuestDao_Impl::__readTaskCompletion, $completion, taskId, date);
  }

  @Override
  public Object insertCompletion(final TaskCompletion completion, final Continuation<? super Long> $completion) {
    if (completion == null) throw new NullPointerException();
    // Returns the id SQLite assigned, or the completion's own id when it already had one and its
    // row was replaced.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> __insertAdapterOfTaskCompletion.insertAndReturnId(_connection, completion), $completion);
  }

  @Override
  public Object deleteCompletionById(final long completionId, final Continuation<? super Unit> $completion) {
    return __write("DELETE FROM task_completions WHERE id = ?", $completion, completionId);
  }

  @Override
  public Object deleteCompletion(final long taskId, final String date, final Continuation<? super Unit> $completion) {
    // Deletes every completion of the task on that date, whatever its status.
    return __write("DELETE FROM task_completions WHERE taskId = ? AND completionDate = ?", $completion, taskId, date);
  }

  @Override
  public Object getCompletionCountSince(final long taskId, final String startDate, final Continuation<? super Integer> $completion) {
    // completionDate >= ? compares text, so dates must be stored in a form whose text order is
    // their time order, such as zero-padded year-month-day. Pending and completed rows both count;
    // only REJECTED is left out. COUNT(*) always yields one row, so the result is never null.
    return __readOne("SELECT COUNT(*) FROM task_completions WHERE taskId = ? AND completionDate >= ? AND status != 'REJECTED'", SophiaQuestDao_Impl::__readInt, $completion, taskId, startDate);
  }

  // --- Modules ---

  @Override
  public Flow<List<AppModule>> getAllModules() {
    return __flowOfList("modules", "SELECT * FROM modules ORDER BY moduleId ASC", SophiaQuestDao_Impl::__readAppModule);
  }

  @Override
  public Flow<AppModule> getModule(final String moduleId) {
    // Emits null while no module has the id, and the row once one is inserted.
    return __flowOfOne("modules", "SELECT * FROM modules WHERE moduleId = ?", SophiaQuestDao_Impl::__readAppModule, moduleId);
  }

  @Override
  public Object insertModule(final AppModule module, final Continuation<? super Unit> $completion) {
    return __insert(__insertAdapterOfAppModule, module, $completion);
  }

  @Override
  public Object updateModule(final AppModule module, final Continuation<? super Unit> $completion) {
    return __update(__updateAdapterOfAppModule, module, $completion);
  }

  // --- Ledger and save goals ---

  @Override
  public Flow<List<LedgerEntry>> getAllLedgerEntries() {
    // Newest entries first.
    return __flowOfList("ledger_entries", "SELECT * FROM ledger_entries ORDER BY timestamp DESC", SophiaQuestDao_Impl::__readLedgerEntry);
  }

  @Override
  public Object insertLedgerEntry(final LedgerEntry entry, final Continuation<? super Long> $completion) {
    if (entry == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> __insertAdapterOfLedgerEntry.insertAndReturnId(_connection, entry), $completion);
  }

  @Override
  public Flow<SaveGoal> getActiveSaveGoal() {
    return __flowOfOne("save_goals", "SELECT * FROM save_goals WHERE isActive = 1 LIMIT 1", SophiaQuestDao_Impl::__readSaveGoal);
  }

  @Override
  public Flow<List<SaveGoal>> getAllSaveGoals() {
    return __flowOfList("save_goals", "SELECT * FROM save_goals ORDER BY createdTimestamp DESC", SophiaQuestDao_Impl::__readSaveGoal);
  }

  @Override
  public Object insertSaveGoal(final SaveGoal goal, final Continuation<? super Long> $completion) {
    if (goal == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> __insertAdapterOfSaveGoal.insertAndReturnId(_connection, goal), $completion);
  }

  @Override
  public Object updateSaveGoal(final SaveGoal goal, final Continuation<? super Unit> $completion) {
    return __update(__updateAdapterOfSaveGoal, goal, $completion);
  }

  // SUM over no rows is NULL, which the Flow emits as null.
  @Override
  public Flow<Integer> getJarBalance(final String jarType) {
    return __flowOfOne("ledger_entries", "SELECT SUM(amountCents) FROM ledger_entries WHERE jarType = ?", SophiaQuestDao_Impl::__readInt, jarType);
  }

  // --- Dragons ---

  @Override
  public Flow<DragonHatchProgress> getActiveHatchingDragon() {
    // Picks the unhatched dragon with the most earned stars, ties going to the lower id: with
    // dragons 3 and 5 both at 7 stars and nothing higher, dragon 3 is emitted. Emits null once
    // every dragon is hatched.
    return __flowOfOne("dragon_hatch_progress", "SELECT * FROM dragon_hatch_progress WHERE isHatched = 0 ORDER BY earnedStars DESC, id ASC LIMIT 1", SophiaQuestDao_Impl::__readDragon);
  }

  @Override
  public Flow<List<DragonHatchProgress>> getAllDragonProgress() {
    // Same order as getActiveHatchingDragon, with hatched dragons included.
    return __flowOfList("dragon_hatch_progress", "SELECT * FROM dragon_hatch_progress ORDER BY earnedStars DESC, id ASC", SophiaQuestDao_Impl::__readDragon);
  }

  @Override
  public Object insertDragonProgress(final DragonHatchProgress progress, final Continuation<? super Long> $completion) {
    if (progress == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> __insertAdapterOfDragonHatchProgress.insertAndReturnId(_connection, progress), $completion);
  }

  @Override
  public Object updateDragonProgress(final DragonHatchProgress progress, final Continuation<? super Unit> $completion) {
    return __update(__updateAdapterOfDragonHatchProgress, progress, $completion);
  }

  @Override
  public Object sumStarsAwardedToDragon(final long dragonId, final Continuation<? super Integer> $completion) {
    // COALESCE turns the NULL of a sum over no rows into 0, so unlike getJarBalance this never
    // returns null; only COMPLETED rows count, so pending or rejected stars are not credited.
    return __readOne("SELECT COALESCE(SUM(starsAwarded), 0) FROM task_completions WHERE awardedToDragonId = ? AND status = 'COMPLETED'", SophiaQuestDao_Impl::__readInt, $completion, dragonId);
  }

  @Override
  public Object attributeUnassignedRoutineStars(final long dragonId, final Continuation<? super Integer> $completion) {
    // Credits this dragon with every completed, star-bearing completion not yet tied to any
    // dragon; rows already attributed keep their dragon. Example: three unattributed COMPLETED
    // rows with 2, 0 and 3 stars change two rows.
    final String _sql = "UPDATE task_completions SET awardedToDragonId = ? WHERE awardedToDragonId IS NULL AND status = 'COMPLETED' AND starsAwarded > 0";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __run(_connection, _sql, dragonId);
      // Read on the same connection inside the same transaction, so it reports the rows this
      // UPDATE changed, which becomes the method's result.
      return SQLiteConnectionUtil.getTotalChangedRows(_connection);
    }, $completion);
  }

  @Override
  public Object getTitlesOfTasksAwardedToDragon(final long dragonId, final Continuation<? super List<String>> $completion) {
    // No status filter: titles come from every completion attributed to the dragon, archived tasks
    // included, and DISTINCT keeps one copy of each title even when several tasks share it.
    final String _sql = "SELECT DISTINCT tasks.title FROM tasks JOIN task_completions ON task_completions.taskId = tasks.id WHERE task_completions.awardedToDragonId = ? ORDER BY tasks.title ASC";
    // Calls __query directly rather than __readOne because the whole list is the result; column 0
    // is the only selected column.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> __query(_connection, _sql, (_stmt) -> _stmt.getText(0), new Object[] {dragonId}), $completion);
  }

  // --- Settings ---

  @Override
  public Object getSettingValue(final String key, final Continuation<? super String> $completion) {
    // Null both when no row has the key and when its stored value is NULL; callers cannot tell the
    // two apart from this result.
    return __readOne("SELECT value FROM settings WHERE `key` = ?", (_stmt) -> _stmt.isNull(0) ? null : _stmt.getText(0), $completion, key);
  }

  @Override
  public Object saveSetting(final Setting setting, final Continuation<? super Unit> $completion) {
    // Upsert through the OR REPLACE settings adapter.
    return __insert(__insertAdapterOfSetting, setting, $completion);
  }

  @Override
  public Flow<Setting> getSettingFlow(final String key) {
    // Reads both columns by name into a Setting; emits null while the key has no row.
    return __flowOfOne("settings", "SELECT * FROM settings WHERE `key` = ?", (_stmt) -> new Setting(__text(_stmt, "key"), __text(_stmt, "value")), key);
  }

  @Override
  public Object deleteSetting(final String key, final Continuation<? super Unit> $completion) {
    return __write("DELETE FROM settings WHERE `key` = ?", $completion, key);
  }

  // --- Space progress ---

  @Override
  public Flow<List<SpaceProgress>> getSpaceStickers() {
    // Only rows whose type is exactly STICKER, in text order of id.
    return __flowOfList("space_progress", "SELECT * FROM space_progress WHERE type = 'STICKER' ORDER BY id ASC", SophiaQuestDao_Impl::__readSpaceProgress);
  }

  @Override
  public Flow<List<SpaceProgress>> getSpaceConstellations() {
    return __flowOfList("space_progress", "SELECT * FROM space_progress WHERE type = 'CONSTELLATION' ORDER BY id ASC", SophiaQuestDao_Impl::__readSpaceProgress);
  }

  @Override
  public Object insertSpaceProgress(final SpaceProgress progress, final Continuation<? super Unit> $completion) {
    // A repeated id replaces its row, so an id re-added with the other type switches lists.
    return __insert(__insertAdapterOfSpaceProgress, progress, $completion);
  }

  @Override
  public Object clearSpaceProgress(final Continuation<? super Unit> $completion) {
    // Removes every sticker and constellation at once; both space Flows then emit empty lists.
    return __write("DELETE FROM space_progress", $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column is bound and read as text, long or
    // boolean by the helpers below; SophiaQuestDatabase_Impl registers this list for the DAO
    // interface.
    return Collections.emptyList();
  }

  // --- Shared plumbing: statements, binding and row readers ---

  private interface Row<T> {
    /**
     * Turns the statement's current row into one value; called once for each step that returns a
     * row.
     */
    T read(SQLiteStatement _stmt);
  }

  private interface Values<T> {
    /**
     * Lists an entity's fields in the order of its statement's placeholders.
     */
    Object[] of(T entity);
  }

  // Wraps a fixed INSERT and its field list in Room's adapter, whose insert and insertAndReturnId
  // prepare the createQuery SQL and call bind for the entity.
  private static <T> EntityInsertAdapter<T> __insertAdapter(final String _sql, final Values<T> values) {
    return new EntityInsertAdapter<T>() {
      @Override
      protected @NonNull String createQuery() {
        return _sql;
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final T entity) {
        __bind(statement, values.of(entity));
      }
    };
  }

  // The update counterpart of __insertAdapter; Room's handle prepares this SQL, binds the entity
  // and runs it.
  private static <T> EntityDeleteOrUpdateAdapter<T> __updateAdapter(final String _sql, final Values<T> values) {
    return new EntityDeleteOrUpdateAdapter<T>() {
      @Override
      protected @NonNull String createQuery() {
        return _sql;
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final T entity) {
        __bind(statement, values.of(entity));
      }
    };
  }

  // Binds the arguments in order: null as NULL, text as text, booleans as 0 or 1, numbers as longs.
  private static void __bind(final SQLiteStatement _stmt, final Object[] args) {
    // Placeholders are 1-based, hence _i + 1: {5L, "x", true} binds 5, 'x' and 1 to the first
    // three. An argument that is none of null, String, Boolean or Number fails with a
    // ClassCastException.
    for (int _i = 0; _i < args.length; _i++) {
      final Object _arg = args[_i];
      if (_arg == null) {
        _stmt.bindNull(_i + 1);
      } else if (_arg instanceof String) {
        _stmt.bindText(_i + 1, (String) _arg);
      } else if (_arg instanceof Boolean) {
        _stmt.bindLong(_i + 1, (Boolean) _arg ? 1 : 0);
      } else {
        // Integer and Long both land here; longValue widens an Integer unchanged.
        _stmt.bindLong(_i + 1, ((Number) _arg).longValue());
      }
    }
  }

  // Collects every row into a list, so an empty result gives an empty list rather than null.
  private static <T> List<T> __query(final SQLiteConnection _connection, final String _sql, final Row<T> row, final Object[] args) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      __bind(_stmt, args);
      final List<T> _result = new ArrayList<T>();
      while (_stmt.step()) {
        _result.add(row.read(_stmt));
      }
      return _result;
    } finally {
      // Closing in finally releases the statement even when binding or a row reader throws, for
      // example on a missing column.
      _stmt.close();
    }
  }

  // The first row, or null when there is none.
  private static <T> T __queryOne(final SQLiteConnection _connection, final String _sql, final Row<T> row, final Object[] args) {
    final List<T> _rows = __query(_connection, _sql, row, args);
    return _rows.isEmpty() ? null : _rows.get(0);
  }

  // Steps once, which is all an UPDATE or DELETE needs; no rows are read.
  private static void __run(final SQLiteConnection _connection, final String _sql, final Object... args) {
    final SQLiteStatement _stmt = _connection.prepare(_sql);
    try {
      __bind(_stmt, args);
      _stmt.step();
    } finally {
      _stmt.close();
    }
  }

  private <T> Flow<List<T>> __flowOfList(final String table, final String _sql, final Row<T> row, final Object... args) {
    // The block runs on first collection and again each time Room's invalidation tracker reports a
    // change to the named table; args are captured once, so the Flow always queries the same key.
    return FlowUtil.createFlow(__db, false, new String[] {table}, (_connection) -> __query(_connection, _sql, row, args));
  }

  private <T> Flow<T> __flowOfOne(final String table, final String _sql, final Row<T> row, final Object... args) {
    return FlowUtil.createFlow(__db, false, new String[] {table}, (_connection) -> __queryOne(_connection, _sql, row, args));
  }

  private <T> Object __readOne(final String _sql, final Row<T> row, final Continuation<? super T> $completion, final Object... args) {
    // Read-only connection, outside a transaction.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> __queryOne(_connection, _sql, row, args), $completion);
  }

  private Object __write(final String _sql, final Continuation<? super Unit> $completion, final Object... args) {
    // A writable connection inside a transaction, so a failing statement is rolled back.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __run(_connection, _sql, args);
      return Unit.INSTANCE;
    }, $completion);
  }

  private <T> Object __insert(final EntityInsertAdapter<T> adapter, final T entity, final Continuation<? super Unit> $completion) {
    if (entity == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // insert discards the new row id; the methods that need it call insertAndReturnId directly.
      adapter.insert(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  private <T> Object __update(final EntityDeleteOrUpdateAdapter<T> adapter, final T entity, final Continuation<? super Unit> $completion) {
    if (entity == null) throw new NullPointerException();
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      adapter.handle(_connection, entity);
      return Unit.INSTANCE;
    }, $completion);
  }

  private static int __column(final SQLiteStatement _stmt, final String name) {
    // Throws when the result has no column of that name, so a renamed or missing column fails
    // loudly instead of reading the wrong index.
    return SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, name);
  }

  private static String __text(final SQLiteStatement _stmt, final String name) {
    final int _index = __column(_stmt, name);
    return _stmt.isNull(_index) ? null : _stmt.getText(_index);
  }

  private static long __long(final SQLiteStatement _stmt, final String name) {
    return _stmt.getLong(__column(_stmt, name));
  }

  private static Long __longOrNull(final SQLiteStatement _stmt, final String name) {
    final int _index = __column(_stmt, name);
    // Keeps NULL distinct from 0 for optional ids and timestamps.
    return _stmt.isNull(_index) ? null : _stmt.getLong(_index);
  }

  private static int __int(final SQLiteStatement _stmt, final String name) {
    // Narrowing cast: a stored value outside int range keeps only its low 32 bits.
    return (int) __long(_stmt, name);
  }

  // Any non-zero value reads as true.
  private static boolean __bool(final SQLiteStatement _stmt, final String name) {
    return __long(_stmt, name) != 0;
  }

  // The first column as an Integer, or null when it is NULL.
  private static Integer __readInt(final SQLiteStatement _stmt) {
    // Serves the COUNT, SUM and COALESCE results, which all sit in column 0; the long is narrowed
    // to int as in __int.
    return _stmt.isNull(0) ? null : (int) _stmt.getLong(0);
  }

  private static Task __readTask(final SQLiteStatement _stmt) {
    // Arguments follow the Task constructor's order; each name must be present in the result,
    // which SELECT * provides, or __column throws.
    return new Task(__long(_stmt, "id"), __text(_stmt, "title"), __text(_stmt, "iconName"), __bool(_stmt, "isExtraJob"), __int(_stmt, "starReward"), __int(_stmt, "rewardCents"), __text(_stmt, "audioNotePath"), __long(_stmt, "createdAt"), __bool(_stmt, "isArchived"), __text(_stmt, "schedule"), __text(_stmt, "reinforcementSchedule"));
  }

  private static TaskCompletion __readTaskCompletion(final SQLiteStatement _stmt) {
    // awardedToDragonId stays null until a dragon is credited, which is the state
    // attributeUnassignedRoutineStars looks for.
    return new TaskCompletion(__long(_stmt, "id"), __long(_stmt, "taskId"), __text(_stmt, "completionDate"), __text(_stmt, "completionType"), __text(_stmt, "status"), __long(_stmt, "timestamp"), __int(_stmt, "starsAwarded"), __longOrNull(_stmt, "awardedToDragonId"));
  }

  private static AppModule __readAppModule(final SQLiteStatement _stmt) {
    return new AppModule(__text(_stmt, "moduleId"), __bool(_stmt, "isEnabled"), __text(_stmt, "disclosureState"));
  }

  private static LedgerEntry __readLedgerEntry(final SQLiteStatement _stmt) {
    return new LedgerEntry(__long(_stmt, "id"), __text(_stmt, "jarType"), __int(_stmt, "amountCents"), __text(_stmt, "transactionType"), __longOrNull(_stmt, "approvedCompletionId"), __text(_stmt, "note"), __long(_stmt, "timestamp"));
  }

  private static SaveGoal __readSaveGoal(final SQLiteStatement _stmt) {
    return new SaveGoal(__long(_stmt, "id"), __text(_stmt, "name"), __text(_stmt, "imageRef"), __int(_stmt, "targetCents"), __long(_stmt, "createdTimestamp"), __longOrNull(_stmt, "achievedTimestamp"), __bool(_stmt, "isActive"));
  }

  private static DragonHatchProgress __readDragon(final SQLiteStatement _stmt) {
    // Follows the DragonHatchProgress constructor's order; hatchTimestamp and graduatedTimestamp
    // are read as null until set, and grewUpOnRoutines is nullable text.
    return new DragonHatchProgress(__long(_stmt, "id"), __text(_stmt, "dragonName"), __text(_stmt, "dragonType"), __int(_stmt, "requiredStars"), __int(_stmt, "earnedStars"), __bool(_stmt, "isHatched"), __longOrNull(_stmt, "hatchTimestamp"), __bool(_stmt, "isAllowancePaid"), __text(_stmt, "stage"), __text(_stmt, "status"), __longOrNull(_stmt, "graduatedTimestamp"), __text(_stmt, "grewUpOnRoutines"), __int(_stmt, "skyStarsCount"));
  }

  private static SpaceProgress __readSpaceProgress(final SQLiteStatement _stmt) {
    return new SpaceProgress(__text(_stmt, "id"), __text(_stmt, "type"));
  }
}
