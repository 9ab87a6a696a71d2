/*
 * Exercises event and story-state sync against the AccountServer test stub. It covers SyncWorker
 * uploading pending events, EventSyncer refreshing an expired token once, and story state pushed
 * from one database then pulled into an empty one. It also checks that an empty sync-host property
 * disables sync, and that KeystoreAuthStore values can be read back through a new instance.
 * event() inserts a prompted-production learning event whose JSON payload repeats the row's id,
 * outcome and time. All tests share the application's database and authStore.
 */
package com.tordavex.app.sync

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.tordavex.app.RobolectricHost
import com.tordavex.app.TordavexApp
import com.tordavex.core.database.LearningEventEntity
import com.tordavex.core.database.StoryStateEntity
import com.tordavex.core.database.TordavexDatabase
import com.tordavex.stubs.AccountServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app: TordavexApp = ApplicationProvider.getApplicationContext()
    private val events get() = app.database.learningEvents()

    @Before
    fun host() = RobolectricHost.install(app)

    private fun event(id: String, outcome: String = "accepted") = runBlocking {
        // The id's last character becomes the day digit, so e1, e2 and e3 get times on successive
        // days.
        val at = "2026-12-0${id.last()}T10:00:00Z"
        events.insert(LearningEventEntity(id, "local", "cx.origin.komme_aus", "prompted_production", outcome, at,
            """{"schema_version":"1.0","event_id":"$id","user_id":"local","device_id":"local","session_id":"s1",
               "scene_id":"ep01_s02","node_id":"m3","construction_id":"cx.origin.komme_aus",
               "event_type":"prompted_production","outcome":"$outcome","assistance_level":0,
               "asr_reliability":"high","context":"neighbours","occurred_at":"$at",
               "content_version":"0.1.0","evaluation_policy_version":"1.0"}"""))
    }

    @Test
    fun workerUploadsEventsAndMarksThem() = runBlocking {
        // e3 carries an outcome the test expects the server to reject, giving two synced events
        // and one rejected.
        event("e1"); event("e2"); event("e3", outcome = "brilliant")
        val result = TestListenableWorkerBuilder<SyncWorker>(app).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        // Rejected events must also leave the pending set, so after one run nothing remains to
        // upload.
        assertTrue(events.pendingSync().isEmpty())
        assertEquals(1, events.rejectedCount().first())
        // The worker had no stored session, so sync must have created a guest session whose
        // server-assigned user id starts with "u-".
        assertTrue(app.authStore.session()!!.userId.startsWith("u-"))
        assertTrue(app.authStore.checkpoint()!!.endsWith("-2"))
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnce() = runBlocking {
        // Access tokens from this server live 1 s, so the 1.1 s sleep below guarantees the first
        // sync's token has expired before the second sync.
        val server = AccountServer(accessTtlMillis = 1_000)
        val syncer = EventSyncer(ApiClient(server.url), app.authStore, events, "test")
        event("e1")
        assertEquals(SyncOutcome.Done(synced = 1, rejected = 0), syncer.sync())
        val expired = app.authStore.session()!!.accessToken
        Thread.sleep(1_100)
        event("e2")
        assertEquals(SyncOutcome.Done(synced = 1, rejected = 0), syncer.sync())
        // Exactly one 401 answer means the syncer refreshed once and retried, without repeating
        // the refresh.
        assertEquals(1, server.unauthorized.get())
        assertTrue(app.authStore.session()!!.accessToken != expired)
        server.stop()
    }

    @Test
    fun storyStateIsPushedThenPulledIntoAnEmptyStore() = runBlocking {
        // Both syncers below talk to the same shared server and use the same authStore session, so
        // the second can read what the first pushed.
        val api = ApiClient(AccountServer.shared.url)
        val state = """{"variables":{"story.paid_cash":true}}"""
        app.database.storyState().upsert(StoryStateEntity(stateJson = state, updatedAt = "now"))
        // Giving the story-state DAO makes this syncer push the local state; the stored revision
        // becomes 1 after the push.
        EventSyncer(api, app.authStore, events, "test", app.database.storyState()).sync()
        assertEquals(1, app.authStore.storyRevision())

        // The fresh in-memory database has no story state and no events, so its syncer's only work
        // is to pull the server's state into it.
        val other = Room.inMemoryDatabaseBuilder(app, TordavexDatabase::class.java).build()
        EventSyncer(api, app.authStore, other.learningEvents(), "test", other.storyState()).sync()
        // The pulled state must match the pushed JSON text exactly.
        assertEquals(state, other.storyState().active()!!.stateJson)
        other.close()
    }

    @Test
    fun noSyncHostDisablesSync() = runBlocking {
        // An empty host must make sync return Disabled before any session is created, as the next
        // assertion checks.
        System.setProperty("tordavex.sync.host", "")
        assertEquals(SyncOutcome.Disabled, app.eventSyncer.sync())
        assertNull(app.authStore.session())
    }

    @Test
    fun keystoreAuthStoreKeepsItsValuesAcrossInstances() {
        // The values written through app.authStore must be readable from a new KeystoreAuthStore
        // over the same context, so they are kept in storage rather than in the instance.
        app.authStore.save(StoredSession("u", "d", "a", "r"))
        app.authStore.saveCheckpoint("cp-3")
        app.authStore.saveStoryRevision(4)
        val reopened = KeystoreAuthStore(app)
        assertEquals(StoredSession("u", "d", "a", "r"), reopened.session())
        assertEquals("cp-3", reopened.checkpoint())
        assertEquals(4, reopened.storyRevision())
    }
}
