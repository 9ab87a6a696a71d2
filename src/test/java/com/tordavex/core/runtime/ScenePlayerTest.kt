/*
 * Drives scenes end to end: small inline scenes test the run loop, and the bundled bakery and
 * stairwell scenes test speech branching, learning events, checkpoint snapshots and story state
 * carried between scenes. SceneRun is used directly for node walking, and ScenePlayerController
 * for the rest, whose start and restore return a controller with its first view.
 */
package com.tordavex.core.runtime

import com.tordavex.core.model.SceneDocument
import com.tordavex.core.model.UnknownSchemaVersionException
import java.io.File
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ScenePlayerTest {
    /**
     * The path is relative to the working directory, so these tests must run from the module
     * folder.
     */
    private fun bundled(name: String) = SceneDocument.parse(File("src/main/assets/bundle/scenes/ep01/$name").readText())
    private fun scene(nodes: String, entry: String = "a") = SceneDocument.parse(
        """{"schema_version":"1.0","scene_id":"t","episode_id":"e","entry_node":"$entry","learning_context":"c","nodes":[$nodes]}""")

    private val bakery = bundled("01_bakery.json")
    private val bakeryTarget = mapOf("cx.request.haette_gern" to ConstructionInfo(
        listOf("Ich hätte gern {item}"), listOf("Ich habe gern {item}" to "Ich hätte gern {item}")))

    @Test
    fun runPassesCheckpointsStopsAtInputAndEndsAtTerminal() {
        // The run passes checkpoint a and npc_say b without stopping and halts at user_choice c;
        // choice go leads to scene_exit d, which is terminal.
        val doc = scene("""{"id":"a","type":"checkpoint","next":"b"},{"id":"b","type":"npc_say","speaker":"x","line_id":"l","next":"c"},
            {"id":"c","type":"user_choice","choices":[{"choice_id":"go","text_key":"k","next":"d"}]},{"id":"d","type":"scene_exit"}""")
        val run = SceneRun(doc, ScenarioState())
        val first = run.start()
        assertEquals("c", first.nodeId)
        assertEquals(listOf("a"), first.checkpointsPassed)
        // restoreAt refuses a, though a was just passed as a checkpoint.
        assertThrows(IllegalArgumentException::class.java) { run.restoreAt("a") }
        assertTrue(run.submit("go").isTerminal)
        // Input after the terminal node throws rather than being ignored.
        assertThrows(RuntimeStuckException::class.java) { run.submit("go") }
        // npc_say and state_effect point at each other with no input node between, so start throws
        // instead of looping.
        val loop = scene("""{"id":"a","type":"npc_say","speaker":"x","line_id":"l","next":"b"},{"id":"b","type":"state_effect","effects":[],"next":"a"}""")
        assertThrows(RuntimeStuckException::class.java) { SceneRun(loop, ScenarioState()).start() }
        assertThrows(UnknownSchemaVersionException::class.java) { SceneDocument.parse("""{"schema_version":"2.0"}""") }
    }

    @Test
    fun speechOutcomesFallBackToTheClosestBranch() {
        val (recast, _) = ScenePlayerController.start(bakery)
        assertEquals("n5", recast.submitSpeech("Ich habe gern eine Brezel", "high", 0, bakeryTarget).nodeId)
        val (unclear, _) = ScenePlayerController.start(bakery)
        val view = unclear.submitSpeech("Wie spät ist es", "high", 0, bakeryTarget)
        // Speech that fits no branch leaves the run at n2 with the not_understood evaluation
        // attached.
        assertEquals("n2", view.nodeId)
        assertEquals("not_understood", view.lastEvaluation!!.outcome)
    }

    @Test
    fun productionEvidenceNeedsTheTargetConstruction() {
        val (used, _) = ScenePlayerController.start(bakery)
        val events = used.submitSpeech("Ich hätte gern ein Croissant", "high", 1, bakeryTarget).newEvents
        // The 1 and the reliability given to submitSpeech are copied into the event, which is tied
        // to node n2 and the target construction id.
        assertEquals(listOf(PendingLearningEvent("cx.request.haette_gern", "prompted_production", "accepted", "n2", 1, "high")), events)
        val (other, _) = ScenePlayerController.start(bakery)
        // 'Ich möchte' does not use the target construction, so no event is produced.
        assertTrue(other.submitSpeech("Ich möchte ein Croissant", "high", 0, bakeryTarget).newEvents.isEmpty())
    }

    @Test
    fun snapshotRestoresAndStoryStateCarriesIntoTheNextScene() {
        val (controller, _) = ScenePlayerController.start(bakery)
        val snapshot = controller.submitSpeech("Ich hätte gern ein Brötchen", "high").checkpointSnapshot!!
        val (restored, view) = ScenePlayerController.restore(bakery, snapshot)
        assertEquals("n5", view.nodeId)
        assertTrue(restored.submitChoice("pay_cash").finished)

        val stairwell = bundled("02_stairwell.json")
        // The id of the first node traversed on start shows which greeting the story state
        // selected.
        fun greeting(story: String?) = ScenePlayerController.start(stairwell, story).second.traversed.first()["id"]!!.jsonPrimitive.content
        assertEquals("m2a", greeting(restored.exportStoryStateJson()))
        assertEquals("m2b", greeting(null))
    }
}
