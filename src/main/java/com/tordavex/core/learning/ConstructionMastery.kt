/*
 * Tracks mastery of one construction as per-dimension state plus review fields, and folds the
 * dimensions into one weighted-maximum score.
 */
package com.tordavex.core.learning

import java.time.OffsetDateTime

class ConstructionMastery(val constructionId: String) {
    /**
     * Each DIMENSIONS name gets a fresh state. Example: prompted 0.9 and spontaneous 0.5 give
     * combinedScore max(0.5, 0.72) = 0.72.
     */
    val dimensions: Map<String, DimensionState> = DIMENSIONS.associateWith { DimensionState() }
    var consecutiveSuccesses: Int = 0
    var nextReviewAt: OffsetDateTime? = null
    var stable: Boolean = false

    // Best dimension score, with weaker evidence types weighted down
    val combinedScore: Double
        get() = maxOf(
            dimensions.getValue("spontaneous_production").score,
            dimensions.getValue("prompted_production").score * 0.8,
            dimensions.getValue("contextual_comprehension").score * 0.6,
            dimensions.getValue("recognition").score * 0.3,
        )
}
