package com.tordavex.core.runtime

/** Result of a slot check: valid slot values, missing slots and invalid slots. */
internal data class SlotCheck(
    val valid: Map<String, String>,
    val missing: List<String>,
    val invalid: List<String>,
)
