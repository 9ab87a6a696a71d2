package com.tordavex.core.model

/** Thrown when a scene declares a schema_version the engine does not support. */
class UnknownSchemaVersionException(
    version: String?,
) : IllegalArgumentException(
        "unknown scene schema_version '$version'; this engine knows [${SceneDocument.KNOWN_SCHEMA_VERSION}]",
    )
