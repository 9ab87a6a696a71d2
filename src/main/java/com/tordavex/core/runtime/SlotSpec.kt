/*
 * Pairs a required flag with an optional list of allowed strings.
 */
package com.tordavex.core.runtime

data class SlotSpec(
    val required: Boolean,
    val allowedValues: List<String>?
)
