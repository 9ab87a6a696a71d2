package com.tordavex.core.runtime

/** A single learning-evidence row produced by a scene step. */
data class PendingLearningEvent(
    val constructionId: String,
    val eventType: String,
    val outcome: String,
    val nodeId: String,
    val assistanceLevel: Int,
    val asrReliability: String,
)
