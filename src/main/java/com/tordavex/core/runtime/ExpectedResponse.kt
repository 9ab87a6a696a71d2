package com.tordavex.core.runtime

/** The response expected from the user at an interactive step. */
data class ExpectedResponse(
  val intent: String,
  val acceptedVariants: List<String>,
  val slots: Map<String, SlotSpec> = emptyMap(),
  val allowSemanticEquivalent: Boolean = true,
)
