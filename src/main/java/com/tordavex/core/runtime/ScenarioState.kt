/*
 * Holds the mutable story state as plain collections that callers read and change directly; every
 * field starts empty.
 */
package com.tordavex.core.runtime

/** Mutable story state carried through a scene run. */
class ScenarioState {
    val variables: MutableMap<String, Any> = mutableMapOf()
    val inventory: MutableMap<String, Int> = mutableMapOf()
    val relationships: MutableMap<String, Int> = mutableMapOf()
    val storyChoices: MutableMap<String, String> = mutableMapOf()
    val unlockedScenes: MutableSet<String> = mutableSetOf()
    val unlockedEpisodes: MutableSet<String> = mutableSetOf()
    val scheduledReviews: MutableList<String> = mutableListOf()
    /**
     * Rows are only appended here, because the controller finds new rows by their index.
     */
    val learningEvidence: MutableList<Pair<String, String>> = mutableListOf()  // (constructionId, eventType)
}
