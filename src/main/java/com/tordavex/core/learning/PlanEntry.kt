package com.tordavex.core.learning

/** Scored candidate of a scheduling pass. */
data class PlanEntry(
    val constructionId: String,
    val utility: Double,
    val reason: String,
    val kind: String, // new | review
)
