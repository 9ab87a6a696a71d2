/*
 * Metadata parsed from one scene file. fileName locates that file inside its episode folder.
 */
package com.tordavex.app.content

data class SceneInfo(
    val sceneId: String,
    val episodeId: String,
    val titleRu: String,
    val learningContext: String,
    val fileName: String,
    val targetConstructions: List<String>,
)
