package com.tordavex.core.runtime

import java.text.Normalizer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val MIN_MARKER_LENGTH = 4

/** Hesitation sounds dropped anywhere in the utterance. */
private val FILLERS_ANYWHERE = setOf("äh", "ähm", "hm", "mhm", "öhm", "eh")
/** Fillers that are only dropped at the very start (they carry meaning mid-sentence). */
private val FILLERS_LEADING = setOf("also", "na", "naja", "ja")

private val CONTRACTIONS = mapOf(
    "hab" to "habe",
    "gerne" to "gern",
    "nen" to "einen",
    "n" to "ein",
    "ne" to "eine",
)

private val PUNCTUATION = Regex("[^\\p{L}\\p{N}\\s-]")
private val WHITESPACE = Regex("\\s+")
private val APOSTROPHES = Regex("[’'`´]")

/**
 * Curated intent marker table for `request_item`. [deriveIntentMarkers] adds these markers to
 * the bundle-derived markers of the same intent.
 */
val INTENT_MARKERS: Map<String, List<String>> = mapOf(
    "request_item" to listOf(
        "ich hätte gern", "ich möchte", "ich brauche", "ich nehme",
        "kann ich", "könnte ich", "für mich", "bitte",
    ),
)

/**
 * Normalize an utterance for matching.
 *
 * NFC-normalizes, strips apostrophes, lowercases, replaces punctuation with spaces, drops
 * hesitation sounds that are not part of the utterance, expands conservative contractions and
 * preserves umlauts/ß. Deterministic: utterances that differ only in punctuation, decomposed
 * umlauts, apostrophes, or filler noise normalize identically.
 */
fun normalizeGerman(text: String): String {
    // Apostrophes are removed before punctuation becomes spaces, so "hab's" stays one token,
    // "habs".
    var s = Normalizer.normalize(text, Normalizer.Form.NFC)
        .replace(APOSTROPHES, "")
        .lowercase()
    s = PUNCTUATION.replace(s, " ")
    val tokens = WHITESPACE.replace(s, " ").trim().split(" ").filter { it.isNotEmpty() }.toMutableList()
    // Repeats, so "äh also ja ich möchte" becomes "ich möchte". "ja" and "also" after the first
    // real word stay.
    while (tokens.isNotEmpty() && tokens.first() in (FILLERS_LEADING + FILLERS_ANYWHERE)) {
        tokens.removeFirst()
    }
    return tokens
        .filter { it !in FILLERS_ANYWHERE }
        .map { CONTRACTIONS[it] ?: it }
        .joinToString(" ")
}

/**
 * Derive intent markers from bundle construction data.
 *
 * The text before the first slot and after the last slot of every accepted variant and canonical
 * pattern (at least [MIN_MARKER_LENGTH] characters), minus substrings shared by more than one
 * intent, plus the curated [INTENT_MARKERS] table.
 */
fun deriveIntentMarkers(constructions: List<JsonObject>): Map<String, List<String>> {
    // intent -> distinct substrings from every accepted variant + canonical pattern.
    // Whole sentences are not markers; substring matching would make long generic variants
    // ("ich haette gern einen apfel" contains "einen apfel") swallow unrelated utterances.
    val byIntent = mutableMapOf<String, MutableSet<String>>()
    for (obj in constructions) {
        val intent = (obj["intent"] as? JsonPrimitive)?.content ?: continue
        val phrases = mutableListOf<String>()
        (obj["accepted_variants"] as? JsonArray)?.forEach { phrases += (it as JsonPrimitive).content }
        (obj["canonical_pattern"] as? JsonPrimitive)?.let { phrases += it.content }
        for (phrase in phrases) {
            // A phrase without slots gives its whole text as the leading part and an empty
            // trailing part.
            for (s in listOf(
                normalizeGerman(phrase.substringBefore("{")),
                normalizeGerman(phrase.substringAfterLast("}", "")),
            )) {
                if (s.length >= MIN_MARKER_LENGTH) {
                    byIntent.getOrPut(intent) { mutableSetOf() }.add(s)
                }
            }
        }
    }
    // Substrings shared by more than one intent are not discriminative.
    val intentsPerSubstring = mutableMapOf<String, MutableSet<String>>()
    for ((intent, markers) in byIntent) {
        for (s in markers) intentsPerSubstring.getOrPut(s) { mutableSetOf() }.add(intent)
    }
    val frequentSubstrings = intentsPerSubstring.filterValues { it.size > 1 }.keys
    // Shared substrings are removed before the curated table is added, so curated markers like
    // "bitte" survive even if another intent uses them.
    for (markers in byIntent.values) markers.removeAll(frequentSubstrings)

    // Add the curated markers to the derived ones.
    for ((intent, markers) in INTENT_MARKERS) byIntent.getOrPut(intent) { mutableSetOf() }.addAll(markers)
    // Markers are sorted, so the step 3 lookup returns the alphabetically first hit.
    return byIntent
        .filter { (_, markers) -> markers.isNotEmpty() }
        .mapValues { (_, markers) -> markers.sorted() }
}

// ---- Pattern matching with slots ----

private val SLOT_RE = Regex("""\{([a-z][a-z0-9_]*)(?::[A-Z]+)?\}""")

private fun patternToRegex(pattern: String): Regex {
    // Pad slots with spaces so they become their own tokens; extra spaces collapse during
    // normalization. Underscores are dropped, as normalization splits on them and group names
    // cannot hold them.
    val padded = SLOT_RE.replace(pattern) { m -> " zzslot${m.groupValues[1].replace("_", "")}zz " }
    val normalized = normalizeGerman(padded)
    val body = normalized.split(" ").mapNotNull { tok ->
        when {
            tok.startsWith("zzslot") && tok.endsWith("zz") && tok.length > "zzslotzz".length ->
                "(?<${tok.substring("zzslot".length, tok.length - "zz".length)}>.+?)"
            tok.isEmpty() -> null
            else -> Regex.escape(tok)
        }
    }
    // Anchored at both ends, so extra words before or after the pattern prevent a match. The lazy
    // slot groups still stretch up to the next literal token.
    return Regex("^\\s*" + body.joinToString("\\s+") + "\\s*$")
}

private fun matchPatterns(normalized: String, patterns: List<String>): Pair<String, Map<String, String>>? {
    // The first matching pattern in list order wins.
    for (pattern in patterns) {
        val names = SLOT_RE.findAll(pattern).map { it.groupValues[1] }.toList()
        val m = patternToRegex(pattern).find(normalized) ?: continue
        // A slot with no group value gets "", which checkSlots treats as absent.
        val slots = names.associateWith { m.groups[it.replace("_", "")]?.value?.trim() ?: "" }
        return pattern to slots
    }
    return null
}

private fun checkSlots(raw: Map<String, String>, specs: Map<String, SlotSpec>): SlotCheck {
    val valid = mutableMapOf<String, String>()
    val missing = mutableListOf<String>()
    val invalid = mutableListOf<String>()
    for ((name, spec) in specs) {
        // A blank value counts as absent. An absent optional slot gets no entry at all.
        val value = raw[name]?.takeIf { it.isNotBlank() }
        if (value == null) {
            if (spec.required) missing += name
            continue
        }
        val allowed = spec.allowedValues
        if (allowed != null) {
            val n = normalizeGerman(value)
            val hit = allowed.firstOrNull { a ->
                val na = normalizeGerman(a)
                // A single-word allowed value matches any token of the value, so "einen apfel"
                // hits "Apfel". Multi-word allowed values must match the whole value.
                na == n || na in n.split(" ")
            }
            if (hit == null) {
                invalid += name
                continue
            }
            // Stores the allowed value as written in the spec, not the user's wording.
            valid[name] = hit
        } else {
            valid[name] = value
        }
    }
    return SlotCheck(valid, missing, invalid)
}

/**
 * Small deterministic evaluator. [construction] is null when the bundle does not contain the
 * target construction; then `acceptedConstruction` is never true. [intentMarkers] are
 * precomputed with [deriveIntentMarkers] and default to the curated [INTENT_MARKERS] table.
 *
 * `acceptedConstruction` is true only when the matched variant belongs to [construction].
 */
fun evaluateUtterance(
    transcript: String,
    asrReliability: String,
    expected: ExpectedResponse,
    construction: ConstructionInfo? = null,
    intentMarkers: Map<String, List<String>> = INTENT_MARKERS,
): EvaluationResult {
    // Checked before reliability, so an empty low-reliability transcript is no_input.
    if (transcript.isBlank()) {
        return EvaluationResult("no_input", "", reasons = listOf("empty transcript"))
    }
    if (asrReliability == "low") {
        return EvaluationResult("asr_uncertain", normalizeGerman(transcript),
            reasons = listOf("asr reliability is low"))
    }
    val normalized = normalizeGerman(transcript)

    // 1. Target pattern match.
    val direct = matchPatterns(normalized, expected.acceptedVariants)
    if (direct != null) {
        val (pattern, rawSlots) = direct
        val sc = checkSlots(rawSlots, expected.slots)
        if (sc.missing.isEmpty() && sc.invalid.isEmpty()) {
            // Compared as exact pattern strings against the construction's own variant list.
            val targetSupported = construction != null && pattern in construction.acceptedVariants
            return EvaluationResult(
                "accepted", normalized, pattern, sc.valid, targetSupported,
                reasons = if (targetSupported) listOf("matched target variant") else listOf("non-target variant; no full construction evidence"),
            )
        }
        val reasons = buildList {
            if (sc.invalid.isNotEmpty()) add("slot value not allowed: ${sc.invalid}")
            if (sc.missing.isNotEmpty()) add("missing required slot: ${sc.missing}")
        }
        // Once a target variant matches, error patterns and intent markers are never tried.
        return EvaluationResult("needs_repair", normalized, pattern, reasons = reasons)
    }

    // 2. Known error pattern -> accepted_recast.
    if (construction != null) {
        val hit = matchPatterns(normalized, construction.commonErrors.map { it.first })
        if (hit != null) {
            val (matched, rawSlots) = hit
            val sc = checkSlots(rawSlots, expected.slots)
            // Only missing slots block a recast. Invalid values are tolerated but left out of
            // sc.valid.
            if (sc.missing.isEmpty()) {
                // If several errors share this pattern, the first one's recast is used.
                val recast = construction.commonErrors.first { it.first == matched }.second
                return EvaluationResult("accepted_recast", normalized, matched, sc.valid, repairStrategy = recast,
                    reasons = listOf("known error pattern"))
            }
        }
    }

    // 3. Intent marker + semantic equivalence, only if allowed.
    val markers = intentMarkers[expected.intent].orEmpty()
    // Padding makes markers match whole tokens only: "bitte" does not hit "bitteschön".
    val padded = " $normalized "
    val hitMarker = markers.firstOrNull { m -> padded.contains(" $m ") }
    // A marker hit without allowSemanticEquivalent falls through to step 4.
    if (hitMarker != null && expected.allowSemanticEquivalent) {
        // Every slot gets the whole utterance as its value, so free-text slots take the entire
        // sentence and only allowed-value slots narrow it down.
        val sc = checkSlots(expected.slots.keys.associateWith { normalized }, expected.slots)
        if (sc.missing.isEmpty() && sc.invalid.isEmpty()) {
            return EvaluationResult("accepted", normalized, slotValues = sc.valid,
                reasons = listOf("intent marker '$hitMarker'; semantic path"))
        }
        return EvaluationResult("needs_repair", normalized,
            reasons = listOf("intent marker '$hitMarker' but slots incomplete"))
    }

    // 4. Slot value present but no communicative frame.
    val sc = checkSlots(expected.slots.keys.associateWith { normalized }, expected.slots)
    // Needs at least one valid slot, so an expectation with no slots ends in not_understood.
    if (sc.valid.isNotEmpty() && sc.missing.isEmpty()) {
        return EvaluationResult("needs_repair", normalized, slotValues = sc.valid,
            reasons = listOf("slot value present but no communicative frame"))
    }
    return EvaluationResult("not_understood", normalized,
        reasons = listOf("no variant, error pattern or intent marker matched"))
}
