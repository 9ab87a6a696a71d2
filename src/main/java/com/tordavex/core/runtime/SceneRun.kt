package com.tordavex.core.runtime

import com.tordavex.core.model.SceneDocument
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.NoSuchElementException

/**
 * Resolves one scene to its next interactive/terminal point.
 *
 * Lifecycle: [start] runs the scene from `entryNode` until the first
 * input-requiring node (returned by id+type — the caller hydrates content) or a
 * terminal node. Input arrives as a raw key — a choice `choice_id` or an
 * action/speech `outcome` key — via [submit]. Terminals apply their effects and
 * return; the scene never outlives the result.
 *
 * Checkpoints are never paused at: every checkpoint crossed is recorded into
 * [StepResult.crossedCheckpoints] and the caller persists [state] + node id.
 * [restoreAt] resumes at a recorded interactive node.
 */
class SceneRun(private val scene: SceneDocument, val state: ScenarioState) {
    /**
     * This is null before start and after a terminal, and submit throws in both cases.
     */
    private var current: String? = null

    fun start(): StepResult = advanceFrom(scene.entryNode)

    /** Resume a run persisted mid-scene: continue at interactive node [nodeId].
     *  No effects are re-applied. */
    fun restoreAt(nodeId: String) {
        val node = scene.nodes[nodeId] ?: throw NoSuchElementException("scene has no node '$nodeId'")
        val type = node.getValue("type").jsonPrimitive.content
        // Only interactive nodes are valid resume points, because checkpoints are passed through
        // rather than paused at.
        require(type in INTERACTIVE_TYPES) {
            "cannot restore at '$nodeId' ($type): checkpoints stop at interactive nodes"
        }
        // Only the position is set, so state must already hold every effect applied before the
        // pause.
        current = nodeId
    }

    fun submit(inputKey: String): StepResult {
        val id = current ?: throw RuntimeStuckException("submit() before start() or after terminal")
        val node = scene.nodes.getValue(id)
        val type = node.getValue("type").jsonPrimitive.content
        when (type) {
            "user_choice" -> {
                val choices = node.getValue("choices").jsonArray.map { it.jsonObject }
                val choice = choices.firstOrNull { it.getValue("choice_id").jsonPrimitive.content == inputKey }
                    ?: throw NoSuchElementException("node '$id' has no choice '$inputKey'")
                // Choice effects land before advancing, so condition nodes reached next already
                // see them.
                applyEffects(choice["effects"]?.jsonArray, state)
                return advanceFrom(choice.getValue("next").jsonPrimitive.content)
            }
            "user_action", "user_speech" -> {
                val outcomes = node.getValue("outcomes").jsonObject
                // Action and speech outcomes only pick the next node and apply no effects of their
                // own.
                val target = outcomes[inputKey]?.jsonPrimitive?.content
                    ?: throw NoSuchElementException(
                        "node '$id' has no outcome '$inputKey'; legal outcomes: ${outcomes.keys.sorted()}",
                    )
                return advanceFrom(target)
            }
            else -> throw RuntimeStuckException("node '$id' ($type) is not interactive")
        }
    }

    private fun advanceFrom(startNode: String): StepResult {
        val crossed = mutableListOf<String>()
        val path = mutableListOf<JsonObject>()
        var id = startNode
        // This bounds the walk, so a loop with no interactive or terminal node throws instead of
        // hanging.
        repeat(MAX_STEPS_PER_RUN) {
            val node = scene.nodes.getValue(id)
            val type = node.getValue("type").jsonPrimitive.content
            val isCheckpoint = node["checkpoint"]?.jsonPrimitive?.booleanOrNull == true
            // A node counts as a checkpoint by its flag or its type, and it is recorded without
            // stopping.
            if (isCheckpoint || type == "checkpoint") crossed += id
            when {
                type in INTERACTIVE_TYPES -> {
                    current = id
                    // The interactive node is not added to path, since the caller hydrates it by
                    // id.
                    return StepResult(id, type, crossed, path)
                }
                type in TERMINAL_TYPES -> {
                    // Terminal effects apply before current is cleared, and any later submit
                    // throws.
                    applyEffects(node["effects"]?.jsonArray, state) // outcome effects
                    current = null
                    path += node
                    return StepResult(id, type, crossed, path)
                }
                // Condition nodes are not added to path.
                type == "condition" -> {
                    val branch = if (evaluateCondition(node.getValue("condition").jsonObject, state)) "on_true" else "on_false"
                    id = node.getValue(branch).jsonPrimitive.content
                }
                else -> { // pass-through nodes follow `next`
                    // Among pass-through nodes only state_effect changes state. The rest just
                    // follow next.
                    if (type == "state_effect") applyEffects(node.getValue("effects").jsonArray, state)
                    path += node
                    id = node.getValue("next").jsonPrimitive.content
                }
            }
        }
        throw RuntimeStuckException("scene '${scene.sceneId}' exceeded $MAX_STEPS_PER_RUN steps without input or exit")
    }
}
