/*
 * Checks the local German evaluator: text normalisation, marker phrases derived per intent from
 * scene JSON, and the outcome each kind of transcript gets. The fixtures expect request_item with
 * the pattern 'Ich hätte gern {item}' and an item slot listing Brötchen and Brezel, plus a
 * construction whose one listed error maps the habe form onto that pattern.
 */
package com.tordavex.core.runtime

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalEvaluatorTest {
    private val expected = ExpectedResponse("request_item", listOf("Ich hätte gern {item}"),
        mapOf("item" to SlotSpec(true, listOf("Brötchen", "Brezel"))))
    private val construction = ConstructionInfo(listOf("Ich hätte gern {item}"), listOf("Ich habe gern {item}" to "Ich hätte gern {item}"))
    private fun evaluate(transcript: String, reliability: String = "high") =
        evaluateUtterance(transcript, reliability, expected, construction)

    @Test
    fun normalizeDropsFillersAndExpandsContractions() {
        // The A followed by a combining diaeresis must come out as the same ä as the precomposed
        // letter, while 'Ähm', 'also' and punctuation go and 'hab' and 'nen' are expanded.
        assertEquals("ich habe einen äpfel", normalizeGerman("Ähm also, ich hab 'nen A\u0308pfel!"))
        assertEquals("ich möchte ja gern", normalizeGerman("Na, ich möchte… ja gerne"))
    }

    @Test
    fun markersSharedByIntentsAreDropped() {
        val docs = Json.parseToJsonElement("""[
            {"intent":"ask","accepted_variants":["Ich möchte {x}","Wo ist {y}"]},
            {"intent":"tell","canonical_pattern":"Ich möchte {z} bitte sehr"}]""").jsonArray.map { it.jsonObject }
        val markers = deriveIntentMarkers(docs)
        // 'ich möchte' occurs in both documents, so neither keeps it; markers come from
        // accepted_variants and canonical_pattern alike, with placeholders cut out.
        assertEquals(listOf("wo ist"), markers["ask"])
        assertEquals(listOf("bitte sehr"), markers["tell"])
        // request_item, absent from the documents, is still in the result and keeps 'ich möchte'.
        assertTrue("ich möchte" in markers.getValue("request_item"))
    }

    @Test
    fun eachEvaluationPathHasItsOutcome() {
        assertEquals("no_input", evaluate("  ", "low").outcome)
        // A fitting transcript is still not accepted when reliability is low.
        assertEquals("asr_uncertain", evaluate("ich hätte gern ein Brötchen", "low").outcome)
        val accepted = evaluate("Ich hätte gern ein Brötchen.")
        assertEquals("accepted", accepted.outcome)
        assertTrue(accepted.constructionUsed)
        assertEquals(mapOf("item" to "Brötchen"), accepted.slotValues)
        assertEquals("needs_repair", evaluate("Ich hätte gern eine Torte").outcome)
        // The construction's listed error is accepted as a recast, naming the corrected pattern as
        // the repair strategy.
        val recast = evaluate("Ich habe gern eine Brezel")
        assertEquals("accepted_recast", recast.outcome)
        assertEquals("Ich hätte gern {item}", recast.repairStrategy)
        // No pattern matches, but a listed slot value does, so this is accepted without the
        // construction.
        val semantic = evaluate("Für mich eine Brezel, bitte")
        assertEquals("accepted", semantic.outcome)
        assertFalse(semantic.constructionUsed)
        assertEquals("needs_repair", evaluate("Brezel").outcome)
        assertEquals("not_understood", evaluate("Guten Tag").outcome)
        val underscored = evaluateUtterance("Ich möchte eine Brezel", "high",
            ExpectedResponse("x", listOf("Ich möchte {food_item}"), mapOf("food_item" to SlotSpec(true, listOf("Brezel"))), false))
        assertEquals("accepted", underscored.outcome)
        assertEquals(mapOf("food_item" to "Brezel"), underscored.slotValues)
    }
}
