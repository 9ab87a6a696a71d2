/*
 * Serializable sync reply holding a branch id and revision, the active branch id, a conflict flag
 * and a string-to-int branches map.
 */
package com.tordavex.app.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoryStateResponse(
    @SerialName("branch_id") val branchId: String,
    val revision: Int,
    @SerialName("active_branch_id") val activeBranchId: String,
    val conflict: Boolean,
    val branches: Map<String, Int>,
)
