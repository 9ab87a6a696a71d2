/*
 * An episode folder name with its scene ids, in file-name order.
 */
package com.tordavex.app.content

data class EpisodeInfo(val episodeId: String, val sceneIds: List<String>)
