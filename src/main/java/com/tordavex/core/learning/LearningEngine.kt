/*
 * Shared helpers and vocabulary for the learning package: timestamp parsing, converting hours to a
 * duration, the outcome classes, the mastery dimension names, and strict JSON field readers.
 */
package com.tordavex.core.learning

import java.time.Duration
import java.time.OffsetDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Any "Z" in the string is rewritten as "+00:00" before parsing, so a UTC suffix parses as an
 * explicit zero offset.
 */
internal fun parseTs(value: String): OffsetDateTime = OffsetDateTime.parse(value.replace("Z", "+00:00"))

/**
 * Fractional hours are kept to the millisecond, truncated toward zero, so 1.5 hours gives
 * 5,400,000 ms.
 */
internal fun hoursToDuration(hours: Double): Duration = Duration.ofMillis((hours * 3_600_000).toLong())

val POSITIVE_OUTCOMES = setOf("accepted", "accepted_recast")

val NEGATIVE_OUTCOMES = setOf("needs_repair", "not_understood")

val NON_EVIDENTIAL_OUTCOMES = setOf("asr_uncertain", "system_error")

val NEUTRAL_OUTCOMES = setOf("no_input", "skipped")

val DIMENSIONS =
    listOf(
        "recognition",
        "contextual_comprehension",
        "prompted_production",
        "spontaneous_production",
        "automaticity",
        "retention"
    )

/**
 * getValue throws when the key is absent, and jsonPrimitive throws when the value is not a
 * primitive.
 */
internal fun JsonObject.str(key: String): String = getValue(key).jsonPrimitive.content

internal fun JsonObject.intOf(key: String): Int = getValue(key).jsonPrimitive.int
