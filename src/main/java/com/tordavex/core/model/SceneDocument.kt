package com.tordavex.core.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A parsed scene document: metadata plus raw node access. Nodes are kept as
 * [JsonObject], keyed by their "id".
 */
data class SceneDocument(
    val schemaVersion: String,
    val sceneId: String,
    val episodeId: String,
    val entryNode: String,
    val learningContext: String,
    val nodes: Map<String, JsonObject>,
    val raw: JsonObject,
) {
    companion object {
        /** The scene schema version this engine understands. */
        const val KNOWN_SCHEMA_VERSION: String = "1.0"

        /**
         * Parse a scene document from JSON text.
         *
         * @throws kotlinx.serialization.SerializationException on malformed JSON
         * @throws NoSuchElementException if required keys are missing
         * @throws UnknownSchemaVersionException if the version is not known
         */
        fun parse(text: String): SceneDocument {
            val root = sceneJson.parseToJsonElement(text).jsonObject
            val version = root["schema_version"]?.jsonPrimitive?.content
            // A missing schema_version gives null and fails this check as well. Past it, version
            // is always "1.0", and the smart cast lets it fill the non-null field.
            if (version != KNOWN_SCHEMA_VERSION) {
                throw UnknownSchemaVersionException(version)
            }
            val nodes = buildMap {
                // A missing "nodes" key throws NoSuchElementException; a value that is not an
                // array throws ClassCastException.
                for (element in root.getValue("nodes") as JsonArray) {
                    val node = element.jsonObject
                    // A repeated id replaces the earlier node, so the last node with that id wins.
                    put(node.getValue("id").jsonPrimitive.content, node)
                }
            }
            return SceneDocument(
                schemaVersion = version,
                sceneId = root.getValue("scene_id").jsonPrimitive.content,
                episodeId = root.getValue("episode_id").jsonPrimitive.content,
                entryNode = root.getValue("entry_node").jsonPrimitive.content,
                learningContext = root.getValue("learning_context").jsonPrimitive.content,
                nodes = nodes,
                raw = root,
            )
        }
    }
}
