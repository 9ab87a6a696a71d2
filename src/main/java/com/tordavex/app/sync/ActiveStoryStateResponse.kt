/*
 * Carries a serializable story state: a branch ID, an integer revision, and an untyped JSON state
 * object.
 */
package com.tordavex.app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only branchId is renamed, from the JSON key branch_id.
 */
@Serializable
data class ActiveStoryStateResponse(
    @SerialName("branch_id") val branchId: String,
    val revision: Int,
    val state: JsonObject,
)
