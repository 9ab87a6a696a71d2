/*
 * A serializable record of one learning event, tying user, device, session, scene and node
 * identifiers to its outcome, assistance level and version strings.
 */
package com.tordavex.core.model

import kotlinx.serialization.Serializable

/**
 * Keys match the property names, so renaming one changes the format; only schema_version and
 * response_latency_ms have defaults for when they are missing on decoding.
 */
@Serializable
data class LearningEvent(
    val schema_version: String = "1.0",
    val event_id: String,
    val user_id: String,
    val device_id: String,
    val session_id: String,
    val scene_id: String,
    val node_id: String,
    val construction_id: String,
    val event_type: String,
    val outcome: String,
    val assistance_level: Int,
    val response_latency_ms: Int? = null,
    val asr_reliability: String,
    val context: String,
    val occurred_at: String,
    val content_version: String,
    val evaluation_policy_version: String
)
