package com.tordavex.core.runtime

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** State (de)serialization and expectedResponse parsing. */

// --- ScenarioState <-> JSON ---

fun serializeStateObject(state: ScenarioState, includeEvidence: Boolean): JsonObject = buildJsonObject {
    // Boolean, Int and Double stay JSON primitives. Any other value is written as its toString
    // text.
    put("variables", buildJsonObject {
        for ((key, value) in state.variables) when (value) {
            is Boolean -> put(key, value)
            is Int -> put(key, value)
            is Double -> put(key, value)
            else -> put(key, value.toString())
        }
    })
    put("inventory", buildJsonObject { for ((k, v) in state.inventory) put(k, v) })
    put("relationships", buildJsonObject { for ((k, v) in state.relationships) put(k, v) })
    put("story_choices", buildJsonObject { for ((k, v) in state.storyChoices) put(k, v) })
    put("unlocked_scenes", state.unlockedScenes.toArray())
    put("unlocked_episodes", state.unlockedEpisodes.toArray())
    put("scheduled_reviews", state.scheduledReviews.toArray())
    // Evidence is written only on request. A missing key reads back as an empty list.
    if (includeEvidence) {
        put("learning_evidence", buildJsonArray {
            for ((eventId, eventType) in state.learningEvidence) {
                // Each evidence entry is a two-element array [eventId, eventType], read back by
                // index.
                add(buildJsonArray { add(eventId); add(eventType) })
            }
        })
    }
}

private fun Collection<String>.toArray(): JsonArray =
    kotlinx.serialization.json.buildJsonArray { for (s in this@toArray) add(s) }

internal fun deserializeState(obj: JsonObject): ScenarioState {
    val s = ScenarioState()
    // An absent section leaves that collection empty instead of failing.
    obj["variables"]?.jsonObject.orEmpty().forEach { (k, v) ->
        val p = v.jsonPrimitive
        // Types are recovered by trying boolean, then int, then double, and otherwise keeping the
        // raw text. For example, 3 reads back as Int and 3.5 as Double.
        s.variables[k] = p.booleanOrNull ?: p.intOrNull ?: p.doubleOrNull ?: p.content
    }
    // Counts that are not integers load as 0.
    obj["inventory"]?.jsonObject.orEmpty().forEach { (k, v) -> s.inventory[k] = v.jsonPrimitive.intOrNull ?: 0 }
    obj["relationships"]?.jsonObject.orEmpty().forEach { (k, v) -> s.relationships[k] = v.jsonPrimitive.intOrNull ?: 0 }
    obj["story_choices"]?.jsonObject.orEmpty().forEach { (k, v) -> s.storyChoices[k] = v.jsonPrimitive.content }
    obj["unlocked_scenes"]?.jsonArray.orEmpty().forEach { s.unlockedScenes += it.jsonPrimitive.content }
    obj["unlocked_episodes"]?.jsonArray.orEmpty().forEach { s.unlockedEpisodes += it.jsonPrimitive.content }
    obj["scheduled_reviews"]?.jsonArray.orEmpty().forEach { s.scheduledReviews += it.jsonPrimitive.content }
    obj["learning_evidence"]?.jsonArray.orEmpty().forEach {
        val pair = it.jsonArray
        s.learningEvidence += pair[0].jsonPrimitive.content to pair[1].jsonPrimitive.content
    }
    return s
}

/**
 * intent and accepted_variants are required, and getValue throws when either is absent. slots
 * defaults to none, and allow_semantic_equivalent defaults to true.
 */
internal fun parseExpected(obj: JsonObject): ExpectedResponse = ExpectedResponse(
    intent = obj.getValue("intent").jsonPrimitive.content,
    acceptedVariants = obj.getValue("accepted_variants").jsonArray.map { it.jsonPrimitive.content },
    slots = obj["slots"]?.jsonObject?.mapValues { (_, v) ->
        val slot = v.jsonObject
        SlotSpec(
            required = slot.getValue("required").jsonPrimitive.booleanOrNull == true,
            allowedValues = slot["allowed_values"]?.jsonArray?.map { it.jsonPrimitive.content },
        )
    } ?: emptyMap(),
    allowSemanticEquivalent = obj["allow_semantic_equivalent"]?.jsonPrimitive?.booleanOrNull ?: true,
)

/** Event types that count as production events. */
val PRODUCTION_EVENT_TYPES = setOf("prompted_production", "spontaneous_production", "retention_check")
