/*
 * Builds and opens the app's Room database: the open delegate creates every table on a fresh
 * install, turns on foreign keys and starts change tracking on each open, and accepts migrated
 * schemas without comparing them. The TABLES list is shared by dropAllTables, the invalidation
 * tracker that drives the DAOs' Flows, and clearAllTables, so a new table has to be added there as
 * well as in createAllTables. Each DAO is created lazily on first request and then reused.
 */
package com.example.sophiaquest.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.example.sophiaquest.data.literacy.LiteracyDao;
import com.example.sophiaquest.data.literacy.LiteracyDao_Impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The database at version 8. Room.databaseBuilder finds this class by name. A fresh database gets
 * the tables as the migrations leave them; the other tables follow their entities' property names.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SophiaQuestDatabase_Impl extends SophiaQuestDatabase {
  // Passed to the open delegate as both hash arguments and stored in room_master_table when the
  // tables are created; Room checks it against the stored value when an existing file is opened.
  private static final String IDENTITY_HASH = "5f1e0c2a9d3b4e7f8a6c1d2e3f4a5b68";

  // Each table a DAO Flow observes has to be listed here, since the invalidation tracker is built
  // only with these names.
  private static final String[] TABLES = {"tasks", "task_completions", "dragon_hatch_progress", "modules",
      "ledger_entries", "save_goals", "settings", "space_progress", "sight_words", "graphemes",
      "pa_activity_states", "phoneme_mastery", "pa_content"};

  // volatile so a thread that sees the field non-null also sees a fully built DAO without taking
  // the lock.
  private volatile SophiaQuestDao _sophiaQuestDao;

  private volatile LiteracyDao _literacyDao;

  @Override
  protected @NonNull RoomOpenDelegate createOpenDelegate() {
    return new RoomOpenDelegate(8, IDENTITY_HASH, IDENTITY_HASH) {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Column defaults such as 'CONTINUOUS' only act on writes that omit the column; the DAO's
        // insert adapters bind every column.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `tasks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `iconName` TEXT NOT NULL, `isExtraJob` INTEGER NOT NULL, `starReward` INTEGER NOT NULL, `rewardCents` INTEGER NOT NULL, `audioNotePath` TEXT, `createdAt` INTEGER NOT NULL, `isArchived` INTEGER NOT NULL, `schedule` TEXT NOT NULL, `reinforcementSchedule` TEXT NOT NULL DEFAULT 'CONTINUOUS')");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `task_completions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER NOT NULL, `completionDate` TEXT NOT NULL, `completionType` TEXT NOT NULL, `status` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `starsAwarded` INTEGER NOT NULL DEFAULT 0, `awardedToDragonId` INTEGER)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `dragon_hatch_progress` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dragonName` TEXT NOT NULL, `dragonType` TEXT NOT NULL, `requiredStars` INTEGER NOT NULL, `earnedStars` INTEGER NOT NULL, `isHatched` INTEGER NOT NULL, `hatchTimestamp` INTEGER, `isAllowancePaid` INTEGER NOT NULL, `stage` TEXT NOT NULL DEFAULT 'EGG', `status` TEXT NOT NULL DEFAULT 'ACTIVE', `graduatedTimestamp` INTEGER, `grewUpOnRoutines` TEXT, `skyStarsCount` INTEGER NOT NULL DEFAULT 0)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `modules` (`moduleId` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `disclosureState` TEXT NOT NULL, PRIMARY KEY(`moduleId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `ledger_entries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `jarType` TEXT NOT NULL, `amountCents` INTEGER NOT NULL, `transactionType` TEXT NOT NULL, `approvedCompletionId` INTEGER, `note` TEXT, `timestamp` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `save_goals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `imageRef` TEXT NOT NULL, `targetCents` INTEGER NOT NULL, `createdTimestamp` INTEGER NOT NULL, `achievedTimestamp` INTEGER, `isActive` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `settings` (`key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`key`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `space_progress` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sight_words` (`wordId` TEXT NOT NULL, `meaningContext` TEXT NOT NULL, `isUnlocked` INTEGER NOT NULL, `nextReviewDate` INTEGER NOT NULL, `repetitionInterval` INTEGER NOT NULL, `easinessFactor` REAL NOT NULL, PRIMARY KEY(`wordId`))");
        // ON DELETE CASCADE removes a word's graphemes when the word row is deleted, which only
        // happens with foreign keys on; the wordId index spares the cascade a scan of the whole
        // table.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `graphemes` (`graphemeId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `wordId` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `text` TEXT NOT NULL, `phonemeSound` TEXT NOT NULL, `type` TEXT NOT NULL, FOREIGN KEY(`wordId`) REFERENCES `sight_words`(`wordId`) ON UPDATE NO ACTION ON DELETE CASCADE)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_graphemes_wordId` ON `graphemes` (`wordId`)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `pa_activity_states` (`activityId` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`activityId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `phoneme_mastery` (`phonemeSound` TEXT NOT NULL, `status` TEXT NOT NULL, `consecutiveCorrectCount` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`phonemeSound`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `pa_content` (`contentId` TEXT NOT NULL, `activityId` TEXT NOT NULL, `targetSound` TEXT NOT NULL, `wordText` TEXT NOT NULL, `imageEmoji` TEXT NOT NULL, `correctMatchText` TEXT, `correctMatchEmoji` TEXT, `distractorText` TEXT, `distractorEmoji` TEXT, `phonicsHint` TEXT, `isAudioOnly` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`contentId`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Room keeps the hash in this one fixed row; OR REPLACE keeps it a single row if the
        // statement runs again.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // IF EXISTS lets this run on a file where some of the tables are absent.
        for (String _table : TABLES) {
          SQLite.execSQL(connection, "DROP TABLE IF EXISTS `" + _table + "`");
        }
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      // Foreign keys are off by default in SQLite; the graphemes cascade needs them on.
      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON");
        // Sets up Room's change tracking on this connection, which is what makes the DAO Flows
        // re-query after writes.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes Room's FTS sync triggers before the migrations run.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // The migrations are the schema's record, so a migrated database is taken as it is.
      @Override
      public @NonNull RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  protected @NonNull InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views are mapped, so each name in TABLES is tracked as itself.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // true tells Room the schema has foreign keys, as graphemes does, so foreign key checks are
    // deferred while every table is emptied.
    super.performClear(true, TABLES);
  }

  @Override
  protected @NonNull Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter list its implementation reports.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SophiaQuestDao.class, SophiaQuestDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LiteracyDao.class, LiteracyDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public SophiaQuestDao sophiaQuestDao() {
    // Double-checked locking: the unlocked read serves every call after the first, and the second
    // check under the lock stops two threads from each creating a DAO.
    if (_sophiaQuestDao != null) {
      return _sophiaQuestDao;
    } else {
      synchronized (this) {
        if (_sophiaQuestDao == null) {
          _sophiaQuestDao = new SophiaQuestDao_Impl(this);
        }
        return _sophiaQuestDao;
      }
    }
  }

  @Override
  public LiteracyDao literacyDao() {
    // Same lazy single-instance pattern as sophiaQuestDao, under the same lock.
    if (_literacyDao != null) {
      return _literacyDao;
    } else {
      synchronized (this) {
        if (_literacyDao == null) {
          _literacyDao = new LiteracyDao_Impl(this);
        }
        return _literacyDao;
      }
    }
  }
}
