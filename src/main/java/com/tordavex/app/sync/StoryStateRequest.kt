/*
 * Describes the serializable JSON request for syncing story state from one device and session
 * instance.
 */
package com.tordavex.app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * When decoding, only device_id and session_instance_id are required; other fields fall back to
 * null or an empty state object.
 */
@Serializable
data class StoryStateRequest(
    @SerialName("device_id") val deviceId: String,
    @SerialName("session_instance_id") val sessionInstanceId: String,
    @SerialName("parent_story_revision") val parentStoryRevision: Int? = null,
    val state: JsonObject = JsonObject(emptyMap()),
    @SerialName("choose_branch") val chooseBranch: String? = null,
)
