package com.tordavex.app.sync

import com.tordavex.app.player.uuid7like
import com.tordavex.core.database.LearningEventDao
import com.tordavex.core.database.StoryStateDao
import com.tordavex.core.database.StoryStateEntity
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Syncs the local event log to the server. One sync round reads pending events, uploads them,
 * marks the accepted/rejected ones and advances the checkpoint, repeating until nothing is pending.
 *
 * No backend configured → [sync] is a no-op ([SyncOutcome.Disabled]) and everything stays local.
 */
class EventSyncer(
    private val api: ApiClient?,
    private val auth: AuthStore,
    private val events: LearningEventDao,
    private val deviceName: String?,
    /** Story-state store to reconcile with the server; null skips story sync. */
    private val story: StoryStateDao? = null,
) {
    private val json = Json

    /** Drain the pending local log to the server, then reconcile story state (or no-op if the backend is disabled). */
    suspend fun sync(): SyncOutcome {
        val api = this@EventSyncer.api ?: return SyncOutcome.Disabled

        // Ensure we hold a session; a guest account is issued the first time we sync.
        val session = auth.session() ?: run {
            val created = api.createGuest(deviceName)
            auth.save(StoredSession(created.userId, created.deviceId, created.accessToken, created.refreshToken))
            auth.session()!! // set by the save above
        }

        var accepted = 0
        var rejected = 0
        var active = session
        while (true) {
            val batch = events.pendingSync()
            if (batch.isEmpty()) break

            val request = SyncEventsRequest(
                deviceId = active.deviceId,
                checkpoint = auth.checkpoint(),
                events = batch.map { bindIdentity(json.parseToJsonElement(it.payloadJson).jsonObject, active) },
            )
            val response = try {
                api.syncEvents(active.accessToken, request)
            } catch (err: ApiHttpException) {
                // Only 401 triggers a token refresh. Any other HTTP error aborts the whole sync.
                if (err.status != 401) throw err
                val refreshed = api.refresh(active.refreshToken)
                auth.save(StoredSession(refreshed.userId, refreshed.deviceId, refreshed.accessToken, refreshed.refreshToken))
                // Reassigning active makes later batches and syncStory use the refreshed tokens.
                active = auth.session()!!
                // The retry reuses the original checkpoint but takes deviceId from the refreshed
                // session and rebinds every payload to it. A second failure propagates and is not
                // refreshed again.
                val refreshedRequest = request.copy(
                    deviceId = active.deviceId,
                    events = batch.map { bindIdentity(json.parseToJsonElement(it.payloadJson).jsonObject, active) },
                )
                api.syncEvents(active.accessToken, refreshedRequest)
            }

            if (response.acceptedEventIds.isNotEmpty()) {
                events.markSynced(response.acceptedEventIds)
                accepted += response.acceptedEventIds.size
            }
            for (rejection in response.rejectedEvents) {
                val rejectedEventId = rejection.eventId
                    ?: error("server rejected an event without event_id: ${rejection.errors}")
                events.markRejected(rejectedEventId, rejection.errors.joinToString("; "))
                rejected += 1
            }
            // The checkpoint is saved before the no-progress check, so even an empty response
            // still records newCheckpoint.
            auth.saveCheckpoint(response.newCheckpoint)

            // Guard against spinning forever if the server never accepts/rejects anything for a
            // non-empty batch.
            if (response.acceptedEventIds.isEmpty() && response.rejectedEvents.isEmpty()) {
                error("sync made no progress on a non-empty batch")
            }
        }
        // Story sync runs only once the log is fully drained. Any error above skips it.
        syncStory(active)
        return SyncOutcome.Done(synced = accepted, rejected = rejected)
    }

    /**
     * Reconcile the single story-state row with the server: push the local state when one exists,
     * otherwise pull the remote state (if any) into the empty local store.
     */
    private suspend fun syncStory(session: StoredSession) {
        val dao = story ?: return
        val local = dao.active()
        if (local != null) {
            // api is non-null here because sync returns Disabled before calling this.
            val pushed = api!!.syncStoryState(
                session.accessToken,
                StoryStateRequest(
                    deviceId = session.deviceId,
                    sessionInstanceId = uuidNow(),
                    parentStoryRevision = auth.storyRevision(),
                    state = json.parseToJsonElement(local.stateJson).jsonObject,
                ),
            )
            // The server's revision becomes the baseRevision of the next push.
            auth.saveStoryRevision(pushed.revision)
        } else {
            // When the server has no state, the stored revision is left untouched.
            val remote = api!!.getStoryState(session.accessToken) ?: return // nothing either side
            dao.upsert(
                StoryStateEntity(
                    stateJson = remote.state.toString(),
                    updatedAt = Instant.now().toString(),
                ),
            )
            auth.saveStoryRevision(remote.revision)
        }
    }

    /** A fresh client-generated op id for a story-state write. */
    private fun uuidNow(): String {
        return uuid7like()
    }

    /** Bind the authenticated identity onto a payload. */
    private fun bindIdentity(payload: JsonObject, session: StoredSession): JsonObject {
        val objectMap = payload.toMutableMap()
        // Any user_id or device_id already in the stored payload is overwritten with the session's
        // values. The local payloadJson itself is left unchanged.
        objectMap["user_id"] = JsonPrimitive(session.userId)
        objectMap["device_id"] = JsonPrimitive(session.deviceId)
        return JsonObject(objectMap)
    }
}
