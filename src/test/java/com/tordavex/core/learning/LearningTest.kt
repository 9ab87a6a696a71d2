/*
 * Tests the learning core against the real evaluation policy from the assets. It checks that the
 * policy loader requires every key, and how MasteryProjection credits events to dimensions by
 * type, outcome, assistance level and ASR reliability. It also covers how retention and stability
 * build up from spaced events, and how PlanBuilder orders reviews and new constructions. event()
 * builds one JSON event for construction cx, a given number of hours after a fixed start.
 * project() returns cx's mastery. The asserted numbers come from the policy file, so editing that
 * file can change them.
 */
package com.tordavex.core.learning

import java.io.File
import java.time.OffsetDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LearningTest {
    private val policyText = File("src/main/assets/learning/evaluation_policy.v1.json").readText()
    private val policy = EvaluationPolicy.fromJson(policyText)
    private val start = OffsetDateTime.parse("2026-12-01T10:00:00Z")

    private fun event(n: Int, type: String, outcome: String = "accepted", al: Int = 0, hours: Long = 0,
                      session: String = "s", context: String = "bakery", reliability: String = "high"): JsonObject =
        Json.parseToJsonElement("""{"event_id":"e$n","construction_id":"cx","event_type":"$type","outcome":"$outcome",
            "assistance_level":$al,"asr_reliability":"$reliability","session_id":"$session","context":"$context",
            "occurred_at":"${start.plusHours(hours)}"}""").jsonObject

    /**
     * getValue throws if the events produced no mastery entry for cx.
     */
    private fun project(vararg events: JsonObject) = MasteryProjection.project(events.toList(), policy).getValue("cx")

    @Test
    fun policyNeedsEveryKey() {
        // Removing any single key, here retention_gap_hours, must make fromJson throw
        // NoSuchElementException instead of falling back to a default.
        val missing = Json.parseToJsonElement(policyText).jsonObject.minus("retention_gap_hours")
        assertThrows(NoSuchElementException::class.java) { EvaluationPolicy.fromJson(JsonObject(missing).toString()) }
    }

    @Test
    fun assistanceDecidesTheCreditedDimension() {
        // The assistance level, not the event type, decides the credited dimension: at level 8 a
        // spontaneous event credits recognition, and at level 6 it credits prompted production.
        assertTrue(project(event(1, "spontaneous_production", al = 8)).dimensions.getValue("recognition").score > 0)
        assertTrue(project(event(1, "spontaneous_production", al = 6)).dimensions.getValue("prompted_production").score > 0)
        // An unassisted accepted event scores 0.5, and an accepted_recast event scores half of
        // that, 0.25.
        assertEquals(0.5, project(event(1, "spontaneous_production")).dimensions.getValue("spontaneous_production").score, 1e-9)
        assertEquals(0.25, project(event(1, "spontaneous_production", "accepted_recast")).dimensions.getValue("spontaneous_production").score, 1e-9)
    }

    @Test
    fun failuresRetentionAndStability() {
        // A failure with low ASR reliability adds no evidence at all.
        val lowFailure = project(event(1, "prompted_production", "needs_repair", reliability = "low"))
        assertEquals(0, lowFailure.dimensions.getValue("prompted_production").evidenceCount)
        // A success followed an hour later by a failure ends at 0.375 and resets the success
        // streak to 0.
        val failure = project(event(1, "prompted_production"), event(2, "prompted_production", "needs_repair", hours = 1))
        assertEquals(0.375, failure.dimensions.getValue("prompted_production").score, 1e-9)
        assertEquals(0, failure.consecutiveSuccesses)

        // A recognition event 19 hours later gives no retention evidence, while a retention_check
        // 24 hours later gives one; the gap threshold comes from the policy.
        assertEquals(0, project(event(1, "recognition"), event(2, "recognition", hours = 19)).dimensions.getValue("retention").evidenceCount)
        assertEquals(1, project(event(1, "recognition"), event(2, "retention_check", hours = 24)).dimensions.getValue("retention").evidenceCount)
        // Three spontaneous productions a day apart, each in its own session and context, give two
        // retention evidences, one per gap, and make the construction stable; a single event does
        // not.
        val spaced = project(
            event(1, "spontaneous_production", session = "s1", context = "bakery"),
            event(2, "spontaneous_production", hours = 24, session = "s2", context = "cafe"),
            event(3, "spontaneous_production", hours = 48, session = "s3", context = "market"))
        assertEquals(2, spaced.dimensions.getValue("retention").evidenceCount)
        assertTrue(spaced.stable)
        assertFalse(project(event(1, "spontaneous_production")).stable)
    }

    @Test
    fun planRanksReviewsBeforeNewAndSkipsWhatIsNotDue() {
        // Only c has a non-empty third list, and it is the one new construction left out of the
        // plan.
        val docs = listOf("b", "a", "c", "d", "e").map { ConstructionDoc(it, listOf("x"), if (it == "c") listOf("z") else emptyList(), "A1") }
        fun seen(stable: Boolean, dueInHours: Long) = ConstructionMastery("").apply {
            dimensions.getValue("recognition").score = 0.4
            this.stable = stable
            nextReviewAt = start.plusHours(dueInHours)
        }
        // d is due in 5 hours, so it is skipped; e was due an hour ago, so it is reviewed.
        val plan = PlanBuilder.build(SchedulerInput(docs, mapOf("d" to seen(true, 5), "e" to seen(true, -1)), start), policy)
        // The review comes before new constructions, and the new ones come out as a then b,
        // although the docs list b first.
        assertEquals(listOf("e" to "review", "a" to "new", "b" to "new"), plan.entries.map { it.constructionId to it.kind })
        assertEquals(listOf("a", "b"), plan.targetConstructions)
        assertNotNull(plan.reviewConstructions.single { it == "e" })
    }
}
