/*
 * Declares the Room database over four entity tables and exposes one DAO per table. Its schema is
 * at version 4, and the companion holds the upgrade steps from version 2. Each step must yield
 * exactly the schema Room expects for the entities.
 */
package com.tordavex.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising the version requires a matching migration appended to ALL_MIGRATIONS; exportSchema false
 * means no schema files are written.
 */
@Database(
    entities = [SceneCheckpointEntity::class, SceneCompletionEntity::class, LearningEventEntity::class, StoryStateEntity::class],
    version = 4,
    exportSchema = false,
)
abstract class TordavexDatabase : RoomDatabase() {
    abstract fun learningEvents(): LearningEventDao
    abstract fun sceneCheckpoints(): SceneCheckpointDao
    abstract fun sceneCompletions(): SceneCompletionDao
    abstract fun storyState(): StoryStateDao

    companion object {
        /** Adds the refusal reason column to outbox rows. */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get NULL in the new column, so after upgrading they still match
                // the pending-sync queries.
                db.execSQL("ALTER TABLE learning_events ADD COLUMN syncError TEXT")
            }
        }

        /** Adds the story_state table holding the story state as JSON. */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Column names, types and NOT NULL flags must match the story-state entity
                // exactly, or Room's schema check fails when the database opens.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS story_state " +
                        "(id TEXT NOT NULL, stateJson TEXT NOT NULL, updatedAt TEXT NOT NULL, " +
                        "PRIMARY KEY(id))",
                )
            }
        }

        /** The complete set of migrations, in order. */
        val ALL_MIGRATIONS = arrayOf(MIGRATION_2_3, MIGRATION_3_4)
    }
}
