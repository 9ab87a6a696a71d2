/*
 * Mutable evidence tally for one mastery dimension.
 */
package com.tordavex.core.learning

class DimensionState {
    var score: Double = 0.0
    var confidence: Double = 0.0
    var evidenceCount: Int = 0
    var lastSuccessAt: String? = null
    var lastFailureAt: String? = null
    /**
     * Because contexts is a set, a repeated context adds nothing, so contextCount counts distinct
     * contexts.
     */
    val contexts: MutableSet<String> = mutableSetOf()

    val contextCount: Int get() = contexts.size
}
