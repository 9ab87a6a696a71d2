/*
 * Wraps a SceneRun over a SceneDocument and a ScenarioState, and remembers which node awaits input
 * in pendingNodeId. The private constructor makes start and restore the only entry points. Every
 * submit call goes through advance, which steps the run, picks out the evidence rows added since
 * the last call and builds a PlayerView. Speech is first evaluated against the node's
 * expected_response and mapped to an outcome branch. The top-level functions convert ScenarioState
 * to and from JSON for both story-state export and checkpoint snapshots; the two formats differ
 * only in whether learning evidence is included.
 */
package com.tordavex.core.runtime

import com.tordavex.core.model.SceneDocument
import kotlinx.serialization.json.Json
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

/**
 * Drives a [SceneRun] for the player: evaluates speech, applies choices and
 * actions, and reports new learning events and checkpoint snapshots. The story
 * state can be exported and restored as JSON.
 */
class ScenePlayerController private constructor(
    private val scene: SceneDocument,
    private val run: SceneRun,
    private var pendingNodeId: String?
) {
    /**
     * Starts at the current size, so evidence restored from a snapshot is not reported again as
     * new events.
     */
    private var evidenceCursor: Int = run.state.learningEvidence.size

    /**
     * Learning evidence is left out, so a state passed back into start begins with an empty
     * evidence list.
     */
    fun exportStoryStateJson(): String = serializeStateObject(run.state, false).toString()

    /**
     * Only the first entry of target_constructions is looked up and passed to the evaluator; the
     * full list is used only to filter production evidence.
     */
    fun submitSpeech(
        transcript: String,
        asrReliability: String,
        assistanceLevel: Int = 0,
        constructionsById: Map<String, ConstructionInfo> = emptyMap(),
        intentMarkers: Map<String, List<String>> = INTENT_MARKERS,
    ): PlayerView {
        // Once a terminal node has been reached, pendingNodeId is null and every further submit
        // throws here.
        val nodeId = pendingNodeId ?: throw IllegalStateException("no pending node; scene is finished")
        val node = scene.nodes.getValue(nodeId)
        // require throws IllegalArgumentException when the pending node has some other type, such
        // as a choice.
        require(node.getValue("type").jsonPrimitive.content == "user_speech") { "node $nodeId is not user_speech" }
        val expectedJson = node.getValue("expected_response").jsonObject
        val expected = parseExpected(expectedJson)
        // When target_constructions is absent, primaryTarget is null; an id missing from
        // constructionsById also yields null construction info.
        val targets = expectedJson["target_constructions"]?.jsonArray?.map { it.jsonPrimitive.content }
            ?: emptyList()
        val primaryTarget = targets.firstOrNull()
        val result = evaluateUtterance(
            transcript,
            asrReliability,
            expected,
            primaryTarget?.let { constructionsById[it] },
            intentMarkers,
        )

        var branchKey = result.outcome
        val outcomes = node.getValue("outcomes").jsonObject
        // Fall back to the closest branch when the node has no dedicated one.
        if (outcomes[branchKey] == null) {
            // Example: the evaluator returns accepted_recast and the node only has an accepted
            // branch, so the run advances with the key accepted; not_understood falls back to
            // needs_repair in the same way.
            branchKey = when (branchKey) {
                "accepted_recast" -> "accepted"
                "not_understood" -> "needs_repair"
                else -> branchKey
            }
        }
        // This throws when neither the exact branch nor its fallback exists; other outcomes get no
        // fallback.
        require(outcomes[branchKey] != null) { "node $nodeId has no branch for $branchKey" }
        // Only an exact accepted outcome with constructionUsed false marks all targets as unused;
        // accepted_recast never does.
        return advance(branchKey, result, assistanceLevel, asrReliability,
            if (result.outcome == "accepted" && !result.constructionUsed) targets.toSet() else emptySet())
    }

    /**
     * Choice and action inputs are not evaluated, so their events carry outcome accepted and
     * reliability not_applicable; choices default to assistance level 8 and actions to 0.
     */
    fun submitChoice(choiceId: String, assistanceLevel: Int = 8): PlayerView =
        advance(choiceId, null, assistanceLevel, "not_applicable")

    fun submitAction(outcomeKey: String, assistanceLevel: Int = 0): PlayerView =
        advance(outcomeKey, null, assistanceLevel, "not_applicable")

    private fun advance(inputKey: String, evaluation: EvaluationResult?, assistanceLevel: Int,
        asrReliability: String, unusedTargets: Set<String> = emptySet()): PlayerView {
        // The node id is read before the run advances, so events are attributed to the node that
        // was answered rather than to the node reached.
        val nodeId = pendingNodeId ?: throw IllegalStateException("no pending node; scene is finished")
        val step = run.submit(inputKey)
        // A terminal step clears the pending node, and any later call fails.
        pendingNodeId = if (step.isTerminal) null else step.nodeId

        val outcome = evaluation?.outcome ?: "accepted"
        // Example: the cursor is 3 and the run appended two rows, so rows 3 and 4 become events
        // and the cursor moves to 5.
        val newRows = run.state.learningEvidence.drop(evidenceCursor)
        evidenceCursor = run.state.learningEvidence.size
        // Production evidence for targets the learner did not actually use is dropped.
        val events = newRows
            .filterNot { (id, type) -> id in unusedTargets && type in PRODUCTION_EVENT_TYPES }
            .map { (id, type) -> PendingLearningEvent(id, type, outcome, nodeId, assistanceLevel, asrReliability) }

        return view(step, evaluation, events)
    }

    private fun view(step: StepResult, evaluation: EvaluationResult?,
        events: List<PendingLearningEvent>): PlayerView {
        // Only the last checkpoint passed during this step gets a snapshot; earlier ones in the
        // same step are not serialized.
        val checkpoint = step.checkpointsPassed.lastOrNull()
        return PlayerView(
            nodeId = step.nodeId,
            nodeType = step.nodeType,
            node = scene.nodes.getValue(step.nodeId),
            finished = step.isTerminal,
            traversed = step.traversed,
            lastEvaluation = evaluation,
            newEvents = events,
            checkpointSnapshot = checkpoint?.let { serializeSnapshot(it) },
        )
    }

    /**
     * The snapshot holds the node id and the full state with evidence, which are the two keys
     * restore reads back.
     */
    private fun serializeSnapshot(nodeId: String): String {
        return buildJsonObject {
            put("node_id", nodeId)
            put("state", serializeStateObject(run.state, true))
        }.toString()
    }

    companion object {
        /** Start a new scene player. [storyStateJson] optionally restores StoryState. */
        fun start(scene: SceneDocument, storyStateJson: String? = null): Pair<ScenePlayerController, PlayerView> {
            // With no JSON the run starts from an empty state; malformed JSON throws from the
            // parser.
            val state = storyStateJson?.let { deserializeState(Json.parseToJsonElement(it).jsonObject) }
                ?: ScenarioState()
            val run = SceneRun(scene, state)
            val initial = run.start()
            // A scene whose first step is already terminal gets no pending node, so every submit
            // throws.
            val controller = ScenePlayerController(scene, run, if (initial.isTerminal) null else initial.nodeId)
            return controller to controller.view(initial, null, emptyList())
        }

        /** Resume a scene from a serialized checkpoint snapshot. */
        fun restore(scene: SceneDocument, snapshot: String): Pair<ScenePlayerController, PlayerView> {
            val parsed = Json.parseToJsonElement(snapshot).jsonObject
            // Unlike start, the snapshot node is set as pending without checking whether it is
            // terminal.
            val nodeId = parsed.getValue("node_id").jsonPrimitive.content
            val state = deserializeState(parsed.getValue("state").jsonObject)
            val run = SceneRun(scene, state)
            run.restoreAt(nodeId)
            val controller = ScenePlayerController(scene, run, nodeId)
            return controller to controller.view(
                StepResult(nodeId, scene.nodes.getValue(nodeId).getValue("type").jsonPrimitive.content, emptyList()),
                null, emptyList())
        }
    }
}

/** State (de)serialization and expectedResponse parsing. */

// --- ScenarioState <-> JSON ---

fun serializeStateObject(state: ScenarioState, includeEvidence: Boolean): JsonObject = buildJsonObject {
    // Boolean, Int and Double values stay JSON primitives, and any other type becomes its toString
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
    // These sets come from mutableSetOf, which keeps insertion order, so the arrays list ids in
    // the order they were unlocked.
    put("unlocked_scenes", state.unlockedScenes.toArray())
    put("unlocked_episodes", state.unlockedEpisodes.toArray())
    put("scheduled_reviews", state.scheduledReviews.toArray())
    // Inside this document, only serializeSnapshot passes true.
    if (includeEvidence) {
        put("learning_evidence", buildJsonArray {
            for ((constructionId, eventType) in state.learningEvidence) {
                // Each evidence entry is a two-element array [constructionId, eventType], read back
                // by index.
                add(buildJsonArray { add(constructionId); add(eventType) })
            }
        })
    }
}

private fun Collection<String>.toArray(): JsonArray =
    buildJsonArray { for (s in this@toArray) add(s) }

internal fun deserializeState(obj: JsonObject): ScenarioState {
    val s = ScenarioState()
    // A missing section leaves that collection empty, but a section of the wrong JSON kind throws.
    obj["variables"]?.jsonObject.orEmpty().forEach { (k, v) ->
        val p = v.jsonPrimitive
        // Parsing tries boolean, then int, then double, and finally keeps the text, so a value's
        // type can change on reload; for example, a Double 2.0 reloads as Double, but a String
        // "42" becomes Int 42.
        s.variables[k] = p.booleanOrNull ?: p.intOrNull ?: p.doubleOrNull ?: p.content
    }
    // A count that is not an integer is read back as 0 rather than failing.
    obj["inventory"]?.jsonObject.orEmpty().forEach { (k, v) -> s.inventory[k] = v.jsonPrimitive.intOrNull ?: 0 }
    obj["relationships"]?.jsonObject.orEmpty().forEach { (k, v) -> s.relationships[k] = v.jsonPrimitive.intOrNull ?: 0 }
    obj["story_choices"]?.jsonObject.orEmpty().forEach { (k, v) -> s.storyChoices[k] = v.jsonPrimitive.content }
    obj["unlocked_scenes"]?.jsonArray.orEmpty().forEach { s.unlockedScenes += it.jsonPrimitive.content }
    obj["unlocked_episodes"]?.jsonArray.orEmpty().forEach { s.unlockedEpisodes += it.jsonPrimitive.content }
    obj["scheduled_reviews"]?.jsonArray.orEmpty().forEach { s.scheduledReviews += it.jsonPrimitive.content }
    // Each entry needs at least two elements; extra elements are ignored and a shorter entry
    // throws.
    obj["learning_evidence"]?.jsonArray.orEmpty().forEach {
        val pair = it.jsonArray
        s.learningEvidence += pair[0].jsonPrimitive.content to pair[1].jsonPrimitive.content
    }
    return s
}

/**
 * intent and accepted_variants are required, and getValue throws when either is missing; slots is
 * optional and defaults to an empty map.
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
