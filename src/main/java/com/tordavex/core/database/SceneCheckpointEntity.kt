/*
 * sceneId is the primary key, so each scene keeps exactly one node, state blob and timestamp.
 */
package com.tordavex.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "scene_checkpoints")
data class SceneCheckpointEntity(
    @PrimaryKey val sceneId: String,
    val nodeId: String,
    val stateJson: String,
    val updatedAt: String,
)
