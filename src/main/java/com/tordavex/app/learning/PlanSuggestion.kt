/*
 * Carries one planned construction with its label, kind and optional recommended scene.
 */
package com.tordavex.app.learning

data class PlanSuggestion(
    val constructionId: String,
    val label: String,
    val kind: String,
    val episodeId: String?,
    val sceneId: String?,
    val sceneTitle: String?,
)
