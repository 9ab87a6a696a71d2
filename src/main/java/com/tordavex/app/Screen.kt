/*
 * Navigation destinations; the scene and player screens carry the episode and scene ids they show.
 */
package com.tordavex.app

/** Top-level navigation. */
sealed interface Screen {
    data object Menu : Screen
    data object Episodes : Screen
    data class Scenes(val episodeId: String) : Screen
    data class Player(val episodeId: String, val sceneId: String) : Screen
}
