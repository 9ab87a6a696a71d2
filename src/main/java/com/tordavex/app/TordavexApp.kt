package com.tordavex.app

import android.app.Application
import android.os.Build
import androidx.room.Room
import com.tordavex.app.content.BundleRepository
import com.tordavex.app.learning.LearningPlanFacade
import com.tordavex.app.learning.TeachingAssets
import com.tordavex.app.sync.ApiClient
import com.tordavex.app.sync.EventSyncer
import com.tordavex.app.sync.KeystoreAuthStore
import com.tordavex.core.database.TordavexDatabase

class TordavexApp : Application() {
    val database: TordavexDatabase by lazy {
        // Opened on first access. A version-1 database is dropped and rebuilt; later versions must
        // be covered by ALL_MIGRATIONS.
        Room.databaseBuilder(this, TordavexDatabase::class.java, "tordavex.db")
            .addMigrations(*TordavexDatabase.ALL_MIGRATIONS)
            .fallbackToDestructiveMigrationFrom(1)
            .build()
    }

    /** The content bundle. */
    val bundle: BundleRepository by lazy { BundleRepository(this) }

    /** Keystore-backed account session store. */
    val authStore: KeystoreAuthStore by lazy { KeystoreAuthStore(this) }

    /**
     * Account API client; null when no sync host is configured. The system property
     * tordavex.sync.host points it at another server.
     */
    val apiClient: ApiClient? by lazy {
        val host = System.getProperty("tordavex.sync.host") ?: "https://api.sync-host.example"
        if (host.isNotBlank()) ApiClient(host) else null
    }

    /** Outbound event sync. */
    val eventSyncer: EventSyncer by lazy {
        // Creating the syncer also opens the database and the auth store. It is handed apiClient
        // as a possibly null value.
        EventSyncer(apiClient, authStore, database.learningEvents(), Build.MODEL,
            database.storyState())
    }

    /** App-scope learning-plan tracker. */
    val planner: LearningPlanFacade by lazy {
        // The planner shares the learning-events DAO with the syncer.
        LearningPlanFacade(this, bundle, database.learningEvents())
    }

    /** Bundled learning-UI assets. */
    val teaching: TeachingAssets by lazy { TeachingAssets(this) }

    /** Grammar constructions introduced in the scene being played. */
    val introducedConstructions = mutableSetOf<String>()
}
