/*
 * Room table with one completion row per scene; the sceneId primary key forbids duplicate scenes.
 */
package com.tordavex.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scene_completions")
data class SceneCompletionEntity(@PrimaryKey val sceneId: String, val episodeId: String, val completedAt: String)
