package com.tordavex.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LearningEventDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: LearningEventEntity): Long

    /** Unsynced, unrejected events, oldest first — the outbox queue, at most [limit] rows. */
    @Query("SELECT * FROM learning_events WHERE synced = 0 AND syncError IS NULL ORDER BY occurredAt LIMIT :limit")
    suspend fun pendingSync(limit: Int = 500): List<LearningEventEntity>

    @Query("UPDATE learning_events SET synced = 1 WHERE eventId IN (:eventIds)")
    suspend fun markSynced(eventIds: List<String>)

    /** Marks a row the server refused, keeping the reason. See LearningEventEntity.syncError. */
    @Query("UPDATE learning_events SET syncError = :error WHERE eventId = :eventId")
    suspend fun markRejected(eventId: String, error: String)

    @Query("SELECT payloadJson FROM learning_events ORDER BY occurredAt")
    suspend fun allPayloads(): List<String>

    @Query("SELECT COUNT(*) FROM learning_events")
    fun count(): Flow<Int>

    @Query("SELECT COUNT(*) FROM learning_events WHERE synced = 0 AND syncError IS NULL")
    fun pendingCount(): Flow<Int>

    /** Rows the server refused. */
    @Query("SELECT COUNT(*) FROM learning_events WHERE synced = 0 AND syncError IS NOT NULL")
    fun rejectedCount(): Flow<Int>
}
