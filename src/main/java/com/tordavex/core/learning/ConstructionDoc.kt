/*
 * Builds an immutable construction record from a kotlinx JSON object, covering its id, contexts,
 * prerequisites and CEFR level.
 */
package com.tordavex.core.learning

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

data class ConstructionDoc(
    val id: String,
    val contexts: List<String>,
    val prerequisites: List<String>,
    val cefr: String,
) {
    companion object {
        /**
         * A missing contexts or prerequisites key gives an empty list, and a missing cefr gives
         * "A1"; a value of the wrong JSON kind makes jsonArray or jsonPrimitive throw.
         */
        fun fromJson(o: JsonObject): ConstructionDoc = ConstructionDoc(
            id = o.str("id"),
            contexts = o["contexts"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            prerequisites = o["prerequisites"]?.jsonArray?.map { it.jsonPrimitive.content } ?: emptyList(),
            cefr = o["cefr"]?.jsonPrimitive?.content ?: "A1",
        )
    }
}
