package com.tordavex.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Outbox row for a learning event, marked `synced` once the backend accepted it.
 * [payloadJson] is the complete serialized LearningEvent.
 */
@Entity(tableName = "learning_events")
data class LearningEventEntity(
    @PrimaryKey val eventId: String,
    val userId: String,
    val constructionId: String,
    val eventType: String,
    val outcome: String,
    val occurredAt: String,
    val payloadJson: String,
    val synced: Boolean = false,
    /**
     * Set when the backend refused this event. A refused row is not retried and counts
     * as neither synced nor pending — quarantined with its reason. Null for every
     * healthy row.
     */
    val syncError: String? = null,
)
