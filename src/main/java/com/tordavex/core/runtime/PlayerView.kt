package com.tordavex.core.runtime

import kotlinx.serialization.json.JsonObject

/** Everything the client needs to render one beat and persist progress. */
data class PlayerView(
    val nodeId: String,
    val nodeType: String,
    val node: JsonObject,
    val finished: Boolean,
    val traversed: List<JsonObject>,
    val lastEvaluation: EvaluationResult?,
    val newEvents: List<PendingLearningEvent>,
    val checkpointSnapshot: String?,
)
