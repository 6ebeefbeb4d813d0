/*
 * Declares the app's Room database over thirteen entity tables, exposes its two DAOs and keeps one
 * shared instance per process. getDatabase builds that instance lazily on first call and registers
 * the seven step migrations, so a file at any version from 1 to 7 is upgraded in order to version
 * 8. invalidateInstance clears the cached reference, and the next getDatabase call builds a new
 * instance.
 */
package com.example.sophiaquest.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.example.sophiaquest.data.literacy.GraphemeEntity
import com.example.sophiaquest.data.literacy.LiteracyDao
import com.example.sophiaquest.data.literacy.PaActivityStateEntity
import com.example.sophiaquest.data.literacy.PaContentEntity
import com.example.sophiaquest.data.literacy.PhonemeMasteryEntity
import com.example.sophiaquest.data.literacy.SightWordEntity

/**
 * The version must equal the end version of the newest migration; changing an entity means raising
 * it and adding a matching Migration. exportSchema = false means no schema JSON is written at
 * build time.
 */
@Database(
    entities = [
        DragonHatchProgress::class,
        LedgerEntry::class,
        Task::class,
        TaskCompletion::class,
        SaveGoal::class,
        Setting::class,
        AppModule::class,
        SpaceProgress::class,
        SightWordEntity::class,
        GraphemeEntity::class,
        PaActivityStateEntity::class,
        PhonemeMasteryEntity::class,
        PaContentEntity::class
    ],
    version = 8,
    exportSchema = false
)
abstract class SophiaQuestDatabase : RoomDatabase() {
    abstract fun sophiaQuestDao(): SophiaQuestDao
    abstract fun literacyDao(): LiteracyDao

    companion object {
        /**
         * Volatile makes the write done inside the lock visible to threads that read INSTANCE
         * without locking in getDatabase.
         */
        @Volatile
        private var INSTANCE: SophiaQuestDatabase? = null

        /**
         * SQLite rejects ADD COLUMN ... NOT NULL without a DEFAULT, so each required column
         * carries one. Existing dragons become stage 'EGG', status 'ACTIVE' and skyStarsCount 0.
         * graduatedTimestamp and grewUpOnRoutines stay null.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE dragon_hatch_progress ADD COLUMN stage TEXT NOT NULL DEFAULT 'EGG'")
                db.execSQL("ALTER TABLE dragon_hatch_progress ADD COLUMN status TEXT NOT NULL DEFAULT 'ACTIVE'")
                db.execSQL("ALTER TABLE dragon_hatch_progress ADD COLUMN graduatedTimestamp INTEGER")
                db.execSQL("ALTER TABLE dragon_hatch_progress ADD COLUMN grewUpOnRoutines TEXT")
                db.execSQL("ALTER TABLE dragon_hatch_progress ADD COLUMN skyStarsCount INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Existing tasks take the 'CONTINUOUS' schedule, and past completions record 0 stars
         * awarded.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tasks ADD COLUMN reinforcementSchedule TEXT NOT NULL DEFAULT 'CONTINUOUS'")
                db.execSQL("ALTER TABLE task_completions ADD COLUMN starsAwarded INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * CREATE TABLE IF NOT EXISTS and INSERT OR IGNORE keyed on the moduleId primary key make a
         * repeated run leave existing rows untouched. The seed rows enable and reveal routine,
         * nook and jars, and leave space disabled and hidden.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Room checks the migrated schema against the entities after migrating and throws
                // on a mismatch, so these column types, nullability and keys must match AppModule
                // and SpaceProgress exactly.
                db.execSQL("CREATE TABLE IF NOT EXISTS `modules` (`moduleId` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `disclosureState` TEXT NOT NULL, PRIMARY KEY(`moduleId`))")
                db.execSQL("CREATE TABLE IF NOT EXISTS `space_progress` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("INSERT OR IGNORE INTO `modules` (`moduleId`, `isEnabled`, `disclosureState`) VALUES ('routine', 1, 'REVEALED')")
                db.execSQL("INSERT OR IGNORE INTO `modules` (`moduleId`, `isEnabled`, `disclosureState`) VALUES ('nook', 1, 'REVEALED')")
                db.execSQL("INSERT OR IGNORE INTO `modules` (`moduleId`, `isEnabled`, `disclosureState`) VALUES ('jars', 1, 'REVEALED')")
                db.execSQL("INSERT OR IGNORE INTO `modules` (`moduleId`, `isEnabled`, `disclosureState`) VALUES ('space', 0, 'HIDDEN')")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // trimIndent only strips the Kotlin indentation, and SQL ignores the remaining
                // whitespace and line breaks.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `sight_words` (
                        `wordId` TEXT NOT NULL, 
                        `meaningContext` TEXT NOT NULL, 
                        `isUnlocked` INTEGER NOT NULL, 
                        `nextReviewDate` INTEGER NOT NULL, 
                        `repetitionInterval` INTEGER NOT NULL, 
                        `easinessFactor` REAL NOT NULL, 
                        PRIMARY KEY(`wordId`)
                    )
                """.trimIndent())
                // AUTOINCREMENT keeps grapheme ids from being reused after deletes. The foreign
                // key with ON DELETE CASCADE ties each grapheme row to the sight word it belongs
                // to, ordered by orderIndex.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `graphemes` (
                        `graphemeId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, 
                        `wordId` TEXT NOT NULL, 
                        `orderIndex` INTEGER NOT NULL, 
                        `text` TEXT NOT NULL, 
                        `phonemeSound` TEXT NOT NULL, 
                        `type` TEXT NOT NULL, 
                        FOREIGN KEY(`wordId`) REFERENCES `sight_words`(`wordId`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                """.trimIndent())
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `pa_activity_states` (
                        `activityId` TEXT NOT NULL, 
                        `status` TEXT NOT NULL, 
                        PRIMARY KEY(`activityId`)
                    )
                """.trimIndent())
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `phoneme_mastery` (
                        `phonemeSound` TEXT NOT NULL, 
                        `status` TEXT NOT NULL, 
                        PRIMARY KEY(`phonemeSound`)
                    )
                """.trimIndent())
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS `pa_content` (
                        `contentId` TEXT NOT NULL, 
                        `activityId` TEXT NOT NULL, 
                        `targetSound` TEXT NOT NULL, 
                        `wordText` TEXT NOT NULL, 
                        `imageEmoji` TEXT NOT NULL, 
                        PRIMARY KEY(`contentId`)
                    )
                """.trimIndent())
            }
        }

        /**
         * All the new content fields are nullable except isAudioOnly, which existing rows get as
         * 0, meaning false.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pa_content ADD COLUMN correctMatchText TEXT")
                db.execSQL("ALTER TABLE pa_content ADD COLUMN correctMatchEmoji TEXT")
                db.execSQL("ALTER TABLE pa_content ADD COLUMN distractorText TEXT")
                db.execSQL("ALTER TABLE pa_content ADD COLUMN distractorEmoji TEXT")
                db.execSQL("ALTER TABLE pa_content ADD COLUMN phonicsHint TEXT")
                db.execSQL("ALTER TABLE pa_content ADD COLUMN isAudioOnly INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing phoneme rows start their consecutive-correct count at 0.
                db.execSQL("ALTER TABLE phoneme_mastery ADD COLUMN consecutiveCorrectCount INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable, so completions recorded before this version have no
                // dragon attached.
                db.execSQL("ALTER TABLE task_completions ADD COLUMN awardedToDragonId INTEGER")
            }
        }

        fun getDatabase(context: Context): SophiaQuestDatabase {
            // The check outside the lock skips locking once an instance exists; the second check
            // inside keeps a thread that waited for the lock from building a second database.
            return INSTANCE ?: synchronized(this) {
                // The return inside let leaves getDatabase with the instance that another thread
                // built while this one waited for the lock.
                INSTANCE?.let { return it }
                // The builder uses the application context so the singleton does not hold on to an
                // Activity. If no chain of registered migrations reaches version 8, for example
                // after a downgrade, the destructive fallback drops and recreates the tables
                // instead of throwing, and the stored data is lost. The true argument asks Room to
                // drop every table.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SophiaQuestDatabase::class.java,
                    "sophia_quest_database"
                )
                    .addMigrations(
                        MIGRATION_1_2, 
                        MIGRATION_2_3, 
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8
                    )
                    .fallbackToDestructiveMigration(true)
                    .build()
                // The instance is stored only after build() returns, so readers outside the lock
                // never see a partly configured database.
                INSTANCE = instance
                instance
            }
        }

        /**
         * This only clears the cached reference under the same lock getDatabase uses. Callers that
         * still hold the old instance keep using it, and the next getDatabase call builds a fresh
         * one.
         */
        fun invalidateInstance() {
            synchronized(this) {
                INSTANCE = null
            }
        }
    }
}
