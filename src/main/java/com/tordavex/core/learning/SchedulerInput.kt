package com.tordavex.core.learning

import java.time.OffsetDateTime

/** Inputs to a scheduling pass. */
data class SchedulerInput(
    val constructions: List<ConstructionDoc>,
    val mastery: Map<String, ConstructionMastery>,
    val now: OffsetDateTime,
    val storyConstructionIds: Set<String> = emptySet(),
    val interestContexts: Set<String> = emptySet(),
    val recentPresentations: Map<String, List<OffsetDateTime>> = emptyMap(),
)
