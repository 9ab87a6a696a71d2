package com.tordavex.core.runtime

/** Raw evaluation of one attempt. */
data class EvaluationResult(
  val outcome: String,
  val normalizedTranscript: String,
  val matchedVariant: String? = null,
  val slotValues: Map<String, String> = emptyMap(),
  val constructionUsed: Boolean = false,
  val repairStrategy: String? = null,
  val reasons: List<String> = emptyList(),
)
