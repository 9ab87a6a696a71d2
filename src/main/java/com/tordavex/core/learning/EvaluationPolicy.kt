/*
 * Holds the tuning values for evaluating learner evidence, scheduling reviews, judging stability
 * and weighting priorities, and builds them from one JSON object. The class only stores the
 * values: `fromJson` reads each field from a fixed snake_case key. The JSON's number strings are
 * converted, but nothing checks ranges, signs or whether values agree with each other.
 */
package com.tordavex.core.learning

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The evaluation policy: per-assistance self-update strengths, the review schedule, the stability
 * criteria and the priority weights, decoded from JSON.
 */
data class EvaluationPolicy(
    val version: String,
    /** Self-update strength keyed by assistance level code. */
    val evidenceStrengthByAssistance: Map<Int, Double>,
    val scaffoldAssistanceLevel: Int,
    val optionsAssistanceLevel: Int,
    val recastMultiplier: Double,
    val failurePenalty: Double,

    val reviewIntervalsHours: List<Double>,
    val retentionGapHours: Double,
    val stableMinContexts: Int,
    val stableMinSpacedSessions: Int,
    val stableSessionGapHours: Double,
    val stableMinSpontaneous: Int,
    val stableMaxAssistanceForSpontaneous: Int,

    val weightReviewUrgency: Double,
    val weightCommunicativeValue: Double,
    val weightPrerequisiteFit: Double,
    val weightStoryRelevance: Double,
    val weightContextDiversity: Double,
    val weightUserInterest: Double,
    val weightLearningCost: Double,
    val weightOverexposure: Double,
    val prerequisiteMasteryThreshold: Double,
    val overexposureWindowHours: Double,
    val overexposureSaturation: Int,
) {
    /**
     * The only way the shown code builds a policy from text; the data class constructor can also
     * be called directly.
     */
    companion object {
        /** Decodes a policy from JSON text; every key is required. */
        fun fromJson(text: String): EvaluationPolicy {
            // The top-level JSON value must be an object; a top-level array or primitive makes
            // `jsonObject` throw before any field is read.
            val root = Json.parseToJsonElement(text).jsonObject
            // Local helpers keep each field to one call. `getValue` throws
            // `NoSuchElementException` when a key is absent, so a single missing key fails the
            // whole decode rather than falling back to a default.
            fun JsonObject.double(key: String) = getValue(key).jsonPrimitive.double
            // The value must be a JSON primitive whose content parses as an integer; a fractional
            // number such as 2.5 throws instead of being rounded.
            fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int
            // Keys are read by name only, so extra keys are ignored. `version` takes the
            // primitive's raw content, so 3 and "3" both give "3". The assistance map's string
            // keys go through `toInt()`, so {"0": 1.0, "2": 0.5} becomes {0→1.0, 2→0.5}, while a
            // key like "low" throws. `review_intervals_hours` keeps the array's order and may be
            // empty.
            return EvaluationPolicy(
                version = root.getValue("version").jsonPrimitive.content,
                evidenceStrengthByAssistance = root.getValue("evidence_strength_by_assistance")
                    .jsonObject.entries.associate { (k, v) -> k.toInt() to v.jsonPrimitive.double },
                scaffoldAssistanceLevel = root.int("scaffold_assistance_level"),
                optionsAssistanceLevel = root.int("options_assistance_level"),
                recastMultiplier = root.double("recast_multiplier"),
                failurePenalty = root.double("failure_penalty"),
                reviewIntervalsHours = root.getValue("review_intervals_hours").jsonArray
                    .map { it.jsonPrimitive.double },
                retentionGapHours = root.double("retention_gap_hours"),
                stableMinContexts = root.int("stable_min_contexts"),
                stableMinSpacedSessions = root.int("stable_min_spaced_sessions"),
                stableSessionGapHours = root.double("stable_session_gap_hours"),
                stableMinSpontaneous = root.int("stable_min_spontaneous"),
                stableMaxAssistanceForSpontaneous = root.int("stable_max_assistance_for_spontaneous"),
                weightReviewUrgency = root.double("weight_review_urgency"),
                weightCommunicativeValue = root.double("weight_communicative_value"),
                weightPrerequisiteFit = root.double("weight_prerequisite_fit"),
                weightStoryRelevance = root.double("weight_story_relevance"),
                weightContextDiversity = root.double("weight_context_diversity"),
                weightUserInterest = root.double("weight_user_interest"),
                weightLearningCost = root.double("weight_learning_cost"),
                weightOverexposure = root.double("weight_overexposure"),
                prerequisiteMasteryThreshold = root.double("prerequisite_mastery_threshold"),
                overexposureWindowHours = root.double("overexposure_window_hours"),
                overexposureSaturation = root.int("overexposure_saturation"),
            )
        }
    }
}
