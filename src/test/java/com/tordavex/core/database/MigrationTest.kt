/*
 * Builds a version-2 database file by hand with raw SQLite, with one row each in learning_events
 * and scene_completions. It then opens the file through the app's Room database and checks that
 * the rows survive. It also checks that rejection tracking and story state, which the old tables
 * lack, work afterwards. The file must exist before app.database opens it, so that Room migrates
 * it from version 2.
 */
package com.tordavex.core.database

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.tordavex.app.TordavexApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val app: TordavexApp = ApplicationProvider.getApplicationContext()

    @Test
    fun versionTwoDatabaseMigratesAndKeepsItsRows() = runBlocking {
        // getDatabasePath only builds the path; mkdirs creates the databases directory, which may
        // not exist yet in a fresh test app.
        val file = app.getDatabasePath("tordavex.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE scene_checkpoints (sceneId TEXT NOT NULL, nodeId TEXT NOT NULL, stateJson TEXT NOT NULL, updatedAt TEXT NOT NULL, PRIMARY KEY(sceneId))")
            db.execSQL("CREATE TABLE scene_completions (sceneId TEXT NOT NULL, episodeId TEXT NOT NULL, completedAt TEXT NOT NULL, PRIMARY KEY(sceneId))")
            db.execSQL("CREATE TABLE learning_events (eventId TEXT NOT NULL, userId TEXT NOT NULL, constructionId TEXT NOT NULL, eventType TEXT NOT NULL, outcome TEXT NOT NULL, occurredAt TEXT NOT NULL, payloadJson TEXT NOT NULL, synced INTEGER NOT NULL, PRIMARY KEY(eventId))")
            // The version-2 learning_events table has a synced flag but no rejection columns; this
            // row starts unsynced.
            db.execSQL("INSERT INTO learning_events VALUES ('e1', 'local', 'cx', 'recognition', 'accepted', '2026-01-01T00:00:00Z', '{}', 0)")
            db.execSQL("INSERT INTO scene_completions VALUES ('ep01_s01', 'ep01', '2026-01-01T00:00:00Z')")
            // Setting the user version to 2 tells Room which migrations to run when it opens the
            // file.
            db.version = 2
        }
        val events = app.database.learningEvents()
        // The old row must be readable after migration, with its payload unchanged.
        assertEquals(listOf("{}"), events.allPayloads())
        assertEquals(listOf("ep01_s01"), app.database.sceneCompletions().completedSceneIds())
        // Marking and counting rejections uses rejection data the version-2 table lacks, so this
        // passes only if the migration added it.
        events.markRejected("e1", "refused")
        assertEquals(1, events.rejectedCount().first())
        // The version-2 schema has no story-state table, so this upsert and read pass only if the
        // migration created one.
        app.database.storyState().upsert(StoryStateEntity(stateJson = "{}", updatedAt = "now"))
        assertEquals("{}", app.database.storyState().active()!!.stateJson)
    }
}
