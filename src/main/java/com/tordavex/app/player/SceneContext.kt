package com.tordavex.app.player

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Pure derivation of conversational context from plain JSON node maps, no Android types. */
object SceneContext {

    /** Outgoing edge targets of [node]: its `next`, its branch `outcomes` and each choice's `next`. */
    private fun edges(node: JsonObject): List<String> = buildList {
        // A missing key adds nothing, so a node may have any mix of the three edge kinds.
        node["next"]?.jsonPrimitive?.content?.let(::add)
        node["outcomes"]?.jsonObject?.values?.forEach { add(it.jsonPrimitive.content) }
        node["choices"]?.jsonArray?.forEach { option ->
            option.jsonObject["next"]?.jsonPrimitive?.content?.let(::add)
        }
    }

    /** Walk BACKWARD from [nodeId] along the single-predecessor spine collecting npc_say
     * ids. Returns chronological order (oldest first); stops where a node has other than
     * exactly one predecessor or the predecessor is not an npc_say node. */
    fun precedingNpcNodeIds(nodes: Map<String, JsonObject>, nodeId: String): List<String> {
        val incoming = mutableMapOf<String, MutableList<String>>()
        // Reverse adjacency from each target to every node pointing at it.
        for ((id, n) in nodes) for (target in edges(n)) incoming.getOrPut(target) { mutableListOf() }.add(id)
        val out = mutableListOf<String>()
        var cur = nodeId
        while (true) {
            // distinct() makes a node that links here twice count as one predecessor.
            val preds = incoming[cur]?.distinct().orEmpty()
            if (preds.size != 1) break
            // A predecessor id with no node entry ends the walk.
            cur = preds.single(); val n = nodes[cur] ?: break
            // Prepending keeps oldest-first order: a → b → c, starting from c, yields [a, b].
            when (n["type"]?.jsonPrimitive?.content) {
                "npc_say" -> out.add(0, cur)
                else -> break
            }
        }
        // The start node itself is never included.
        return out
    }
}
