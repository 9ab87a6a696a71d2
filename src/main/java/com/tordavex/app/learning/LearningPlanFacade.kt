package com.tordavex.app.learning

import android.content.Context
import com.tordavex.app.content.BundleRepository
import com.tordavex.core.database.LearningEventDao
import com.tordavex.core.learning.ConstructionDoc
import com.tordavex.core.learning.EvaluationPolicy
import com.tordavex.core.learning.MasteryProjection
import com.tordavex.core.learning.PlanBuilder
import com.tordavex.core.learning.SchedulerInput
import java.time.OffsetDateTime
import java.time.ZoneOffset
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Provides evaluation and planning services for constructions based on
 * the active evaluation policy and the current progress.
 */
class LearningPlanFacade(
    context: Context,
    private val bundle: BundleRepository,
    private val events: LearningEventDao,
) {
    // Parsing is resilient to unknown event fields.
    private val json = Json { ignoreUnknownKeys = true }

    // Evaluation policy, read once from the assets on first use.
    private val policy: EvaluationPolicy by lazy {
        // The asset is read on first access to the policy, and a missing or unreadable file throws
        // there. A failed initializer is not cached, so the next access tries again.
        val text = context.assets.open("learning/evaluation_policy.v1.json")
            .bufferedReader().use { it.readText() }
        EvaluationPolicy.fromJson(text)
    }

    suspend fun combinedScore(constructionId: String): Double {
        // Every call re-reads and re-parses all stored payloads. Unknown keys are ignored, but a
        // payload that is not a JSON object throws.
        val allEvents = events.allPayloads().map { json.parseToJsonElement(it).jsonObject }
        // A construction with no projected entry scores 0.0.
        return MasteryProjection.project(allEvents, policy)[constructionId]?.combinedScore ?: 0.0
    }

    /**
     * Computes the daily plan and returns suggestions with a recommended scene
     * for each planned construction.
     *
     * @param completedSceneIds set of completed scene identifiers
     * @return list of construction suggestions
     */
    suspend fun suggestions(completedSceneIds: Set<String>): List<PlanSuggestion> {
        // Load current events and compute the projection.
        val allEvents = events.allPayloads().map { json.parseToJsonElement(it).jsonObject }
        val projection = MasteryProjection.project(allEvents, policy)
        // The scheduler compares against a UTC clock.
        val now = OffsetDateTime.now(ZoneOffset.UTC)
        // Every event must carry construction_id and occurred_at. getValue throws if either is
        // missing, which fails the whole call.
        val recentMap = allEvents.groupBy({ it.getValue("construction_id").jsonPrimitive.content }) {
            // A trailing "Z" is rewritten as an explicit "+00:00" offset before parsing.
            OffsetDateTime.parse(it.getValue("occurred_at").jsonPrimitive.content.replace("Z", "+00:00"))
        }
        // Current scene: the first one not yet completed.
        val currentScene = bundle.episodes().asSequence()
            .flatMap { ep -> bundle.scenes(ep.episodeId).asSequence() }
            .firstOrNull { it.sceneId !in completedSceneIds }
        // All constructions are considered for the daily review.
        val constructions = bundle.constructionDocs.map { doc ->
            ConstructionDoc.fromJson(doc)
        }
        // Build the daily plan; the current scene's constructions are the targets.
        val input = SchedulerInput(
            constructions = constructions,
            mastery = projection,
            now = now,
            storyConstructionIds = currentScene?.targetConstructions?.toSet() ?: emptySet(),
            recentPresentations = recentMap,
        )
        val daily = PlanBuilder.build(input, policy)
        // 1:1 map constructionId → canonical_pattern (узнавание конструкции).
        val patternById: Map<String, String> = bundle.constructionDocs.associate { d ->
            d.getValue("id").jsonPrimitive.content to
                (d["canonical_pattern"]?.jsonPrimitive?.content
                    ?: d.getValue("id").jsonPrimitive.content)
        }
        // Available scenes (from all episode bundles).
        val allScenes = bundle.episodes().flatMap { bundle.scenes(it.episodeId) }
        // The result has one suggestion per plan entry, in plan order.
        return daily.entries.map { entry ->
            // Scenes that drill the construction: first the unfinished one, otherwise the first one in order.
            val candidates = allScenes.filter { entry.constructionId in it.targetConstructions }
            // The first uncompleted scene wins. If all are completed, the first scene in order is
            // repeated. If no scene targets the construction, the scene fields stay null.
            val scene = candidates.firstOrNull { it.sceneId !in completedSceneIds }
                ?: candidates.firstOrNull()
            PlanSuggestion(
                constructionId = entry.constructionId,
                label = patternById[entry.constructionId] ?: entry.constructionId,
                kind = entry.kind,
                episodeId = scene?.episodeId,
                sceneId = scene?.sceneId,
                sceneTitle = scene?.titleRu,
            )
        }
    }
}
