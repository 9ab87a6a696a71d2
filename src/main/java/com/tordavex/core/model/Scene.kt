package com.tordavex.core.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Shared strict JSON configuration for the engine's data model. */
internal val sceneJson: Json =
    Json {
        // Strict mode: decoding into serializable classes fails on unexpected keys, and unquoted
        // keys or values are rejected.
        ignoreUnknownKeys = false
        isLenient = false
    }

/** The content of a JSON primitive, or null if the element is not a primitive. */
internal fun JsonElement.asStringOrNull(): String? = (this as? JsonPrimitive)?.content
