/*
 * Replays learner events in time order to build per-construction mastery. project sorts the events
 * and skips non-evidential and neutral outcomes. Positive outcomes go through strength and
 * creditedDimension into applySuccess, and negative ones go into applyFailure. After each
 * evidential event it resets the next review time from the success streak and recomputes the
 * stable flag from contexts, spaced sessions, spontaneous count and retention evidence. The
 * session, spontaneous and retention-time maps last for a single call.
 */
package com.tordavex.core.learning

import java.time.Duration
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

object MasteryProjection {
    /**
     * Heavy assistance lowers the credit. At or above optionsAssistanceLevel, production and
     * retention checks count only as recognition. Spontaneous production at or above
     * scaffoldAssistanceLevel counts as prompted. The options check runs first, so it wins when
     * both thresholds are met. Any other event type is credited under its own name, so it must be
     * a dimension key or getValue fails later.
     */
    private fun creditedDimension(event: JsonObject, policy: EvaluationPolicy): String {
        val eventType = event.str("event_type")
        val assistance = event.intOf("assistance_level")
        if (eventType in setOf("spontaneous_production", "prompted_production", "retention_check") &&
            assistance >= policy.optionsAssistanceLevel
        ) {
            return "recognition"
        }
        if (eventType == "spontaneous_production" && assistance >= policy.scaffoldAssistanceLevel) {
            return "prompted_production"
        }
        if (eventType == "retention_check") {
            return "retention"
        }
        return eventType
    }

    /**
     * Picks the highest tier key not above the assistance level: keys {0, 2, 4} with assistance 3
     * give tier 2. If no key qualifies it falls back to tier 0, which must then exist. A recast
     * acceptance scales the base by recastMultiplier.
     */
    private fun strength(event: JsonObject, policy: EvaluationPolicy): Double {
        val assistance = event.intOf("assistance_level")
        val tier = policy.evidenceStrengthByAssistance.keys.filter { it <= assistance }.maxOrNull() ?: 0
        val base = policy.evidenceStrengthByAssistance.getValue(tier)
        return if (event.str("outcome") == "accepted_recast") base * policy.recastMultiplier else base
    }

    /**
     * Moves the score a strength fraction of the remaining gap to 1: score 0.5 with strength 0.4
     * gives 0.7. Confidence reaches 1 after five pieces of evidence, and failures count toward
     * those five too.
     */
    private fun applySuccess(state: DimensionState, strength: Double, event: JsonObject) {
        state.score = minOf(1.0, state.score + strength * (1.0 - state.score))
        state.evidenceCount += 1
        state.confidence = minOf(1.0, state.evidenceCount / 5.0)
        state.lastSuccessAt = event.str("occurred_at")
        state.contexts += event.str("context")
    }

    /**
     * Removes a failurePenalty share of the current score: 0.8 with penalty 0.25 becomes 0.6, and
     * zero stays zero. It records no context.
     */
    private fun applyFailure(state: DimensionState, policy: EvaluationPolicy, event: JsonObject) {
        state.score = maxOf(0.0, state.score - policy.failurePenalty * state.score)
        state.evidenceCount += 1
        state.confidence = minOf(1.0, state.evidenceCount / 5.0)
        state.lastFailureAt = event.str("occurred_at")
    }

    fun project(events: List<JsonObject>, policy: EvaluationPolicy): Map<String, ConstructionMastery> {
        // Sorting by instant orders events correctly across offsets, and event_id breaks ties so
        // equal timestamps replay the same way every time.
        val ordered =
            events.sortedWith(
                compareBy<JsonObject> { parseTs(it.str("occurred_at")).toInstant() }
                    .thenBy { it.str("event_id") }
            )
        val states = LinkedHashMap<String, ConstructionMastery>()
        // Maps each construction to its distinct sessions, each paired with the time of its first
        // success there.
        val sessions = LinkedHashMap<String, MutableList<Pair<String, OffsetDateTime>>>()
        // Counts spontaneous successes per construction at or below the stable assistance limit.
        val spontaneous = LinkedHashMap<String, Int>()
        // Holds the time of the last credited success, which is the start point for retention
        // gaps.
        val retentionAt = LinkedHashMap<String, OffsetDateTime>()

        for (event in ordered) {
            val construction = event.str("construction_id")
            // The entry is created before filtering, so a construction seen only with skipped
            // outcomes still appears in the result.
            val mastery = states.getOrPut(construction) { ConstructionMastery(construction) }
            val outcome = event.str("outcome")
            if (outcome in NON_EVIDENTIAL_OUTCOMES || outcome in NEUTRAL_OUTCOMES) {
                continue
            }
            val occurredAt = parseTs(event.str("occurred_at"))
            if (outcome in POSITIVE_OUTCOMES) {
                val strength = strength(event, policy)
                val dimension = creditedDimension(event, policy)
                // A zero strength still advances the streak and the session and spontaneous
                // counts, but it credits no dimension and does not move the retention start point.
                if (strength > 0) {
                    applySuccess(mastery.dimensions.getValue(dimension), strength, event)
                    // A success on another dimension long enough after the previous one also counts
                    // as retention evidence.
                    retentionAt[construction]?.let { previous ->
                        if (dimension != "retention" &&
                            Duration.between(previous, occurredAt) >= hoursToDuration(policy.retentionGapHours)) {
                            // The same strength is reused here, so one event can raise two
                            // dimensions. A construction's first credited success never qualifies,
                            // because it has no earlier time yet.
                            applySuccess(mastery.dimensions.getValue("retention"), strength, event)
                        }
                    }
                    // Latency is optional, and a missing key only skips automaticity. A present
                    // value must parse as an int.
                    val latency = event["response_latency_ms"]?.jsonPrimitive?.int
                    // Only an unassisted success credited to spontaneous production within 4,000
                    // ms counts toward automaticity.
                    if (dimension == "spontaneous_production" &&
                        event.intOf("assistance_level") == 0 &&
                        latency != null &&
                        latency <= 4_000
                    ) {
                        applySuccess(mastery.dimensions.getValue("automaticity"), strength, event)
                    }
                    // Set after the retention check so the gap is measured from the previous
                    // success.
                    retentionAt[construction] = occurredAt
                }
                mastery.consecutiveSuccesses += 1
                val sessionId = event.str("session_id")
                val sessionList = sessions.getOrPut(construction) { mutableListOf() }
                if (sessionList.none { it.first == sessionId }) {
                    sessionList += sessionId to occurredAt
                }
                // Uses the raw event type, so a spontaneous attempt whose credit was lowered still
                // counts when its assistance is within stableMaxAssistanceForSpontaneous.
                if (event.str("event_type") == "spontaneous_production" &&
                    event.intOf("assistance_level") <= policy.stableMaxAssistanceForSpontaneous
                ) {
                    spontaneous[construction] = (spontaneous[construction] ?: 0) + 1
                }
            } else if (outcome in NEGATIVE_OUTCOMES) {
                // A low-reliability failure is dropped entirely: the score and streak stay as they
                // are, and the review time and stability are not recomputed.
                if (event.str("asr_reliability") == "low") {
                    continue
                }
                // Failures are charged to the raw event type, with retention_check mapped to
                // retention and no lowering for assistance.
                val dimension = event.str("event_type").let { if (it == "retention_check") "retention" else it }
                applyFailure(mastery.dimensions.getValue(dimension), policy, event)
                mastery.consecutiveSuccesses = 0
            } else {
                throw IllegalArgumentException("outcome $outcome escaped schema validation")
            }
            val intervals = policy.reviewIntervalsHours
            // A streak of n picks interval n-1, capped at the last one. With intervals [4, 24,
            // 72], a streak of 5 gives 72 hours. A failure makes the streak 0 and the index -1,
            // which falls back to the first interval, so the list must not be empty.
            val tier = minOf(mastery.consecutiveSuccesses, intervals.size) - 1
            mastery.nextReviewAt = occurredAt + hoursToDuration(if (tier >= 0) intervals[tier] else intervals[0])

            val spontaneousDimension = mastery.dimensions.getValue("spontaneous_production")
            val promptedDimension = mastery.dimensions.getValue("prompted_production")
            // Only production contexts count toward stability; recognition and retention contexts
            // are ignored.
            val contexts = spontaneousDimension.contexts + promptedDimension.contexts
            val sessionTimes = sessions[construction].orEmpty().map { it.second }.sorted()
            // The first session counts, and each later one adds one only if it starts at least
            // stableSessionGapHours after the previous one. With a 20-hour gap, times 0, 10 and 30
            // hours give 2.
            var sessionCount = if (sessionTimes.isNotEmpty()) 1 else 0
            for (i in 0 until sessionTimes.size - 1) {
                if (Duration.between(sessionTimes[i], sessionTimes[i + 1]) >=
                    hoursToDuration(policy.stableSessionGapHours)
                ) {
                    sessionCount += 1
                }
            }

            // All four thresholds must hold at once. A failed retention check also raises
            // retention evidenceCount, so it satisfies the last condition as well.
            mastery.stable =
                contexts.size >= policy.stableMinContexts &&
                    sessionCount >= policy.stableMinSpacedSessions &&
                    (spontaneous[construction]
                        ?: 0) >= policy.stableMinSpontaneous &&
                    mastery.dimensions.getValue("retention").evidenceCount >= 1
        }
        // Constructions keep the order in which they first appear among the sorted events.
        return states
    }
}
