package com.tordavex.app.player

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Derives the pedagogical presentation content from the NPC line's
 * expected data — pure functions.
 *
 * The frame and the ladder options show the *expected wording*, so they
 * come from `expected.accepted_variants`; slot values come from the
 * first slot's `allowed_values` entries.
 */
object TeachingContent {

    /**
     * Matches "{name}" or "{name:TYPE}", capturing only the lower-case name. For "{city:LOC}" the
     * capture is "city".
     */
    val SLOT_RE = Regex("""\{([a-z][a-z0-9_]*)(?::[A-Z]+)?\}""")

    /**
     * Splits [pattern] into plain-text and slot parts with whitespace
     * around slot placeholders trimmed.
     */
    fun patternSegments(pattern: String): List<PatternSegment> {
        val out = mutableListOf<PatternSegment>()
        var pos = 0
        for (m in SLOT_RE.findAll(pattern)) {
            if (m.range.first > pos) {
                out += PatternSegment(pattern.substring(pos, m.range.first).trim())
            }
            out += PatternSegment(text = "", slotName = m.groupValues[1])
            pos = m.range.last + 1
        }
        if (pos < pattern.length) {
            out += PatternSegment(pattern.substring(pos).trim())
        }
        // Trimming can leave empty text between adjacent slots, so empty text parts are dropped.
        // "Я из {city} ." yields "Я из", slot city, ".".
        return out.filter { it.slotName != null || it.text.isNotEmpty() }
    }

    /**
     * Frame: the first expected reply with every `{...}` slot rendered
     * as an underscore block, or, when [partial], as the upper-cased first
     * letter of the first allowed value followed by an ellipsis. `null`
     * when the line carries no expected wording.
     */
    fun frameHint(expected: JsonObject?, partial: Boolean): String? {
        val base = expected?.get("accepted_variants")?.jsonArray?.firstOrNull()
            ?.jsonPrimitive?.content ?: return null
        val allowed = firstAllowedValue(expected)
        // Every slot gets the same replacement, taken from the first slot's first value. With
        // "Москва" a partial frame shows "М…".
        return SLOT_RE.replace(base) { _ ->
            if (partial && allowed != null) {
                allowed.first().uppercase() + "…"
            } else {
                "____"
            }
        }
    }

    /**
     * Ladder options: up to three copies of the first accepted variant
     * with its slots filled by the first allowed values, or, without
     * slots or allowed values, up to three accepted variants with every
     * slot replaced by an ellipsis.
     */
    fun ladderOptions(expected: JsonObject?): List<String> {
        val variants = expected?.get("accepted_variants")?.jsonArray
            ?.map { it.jsonPrimitive.content } ?: return emptyList()
        // Only the first entry under "slots" is read, so later slots never supply values.
        val allowed = expected["slots"]?.jsonObject?.values?.firstOrNull()
            ?.jsonObject?.get("allowed_values")?.jsonArray
            ?.map { it.jsonPrimitive.content } ?: emptyList()
        val base = variants.firstOrNull() ?: return emptyList()
        return if (SLOT_RE.containsMatchIn(base) && allowed.isNotEmpty()) {
            // Each option puts one allowed value into every slot of the first variant.
            allowed.take(3).map { v -> SLOT_RE.replace(base, v) }
        } else {
            // Slot names are hidden here so no option gives away a slot value.
            variants.take(3).map { SLOT_RE.replace(it, "…") }
        }
    }

    fun firstAllowedValue(expected: JsonObject?): String? =
        expected?.get("slots")?.jsonObject?.values?.firstOrNull()
            ?.jsonObject?.get("allowed_values")?.jsonArray?.firstOrNull()
            ?.jsonPrimitive?.content

    val LADDER = listOf(1, 2, 6, 7, 8)
}
