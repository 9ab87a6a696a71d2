/*
 * Saves and loads at most one checkpoint per scene, keyed by sceneId.
 */
package com.tordavex.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SceneCheckpointDao {
    /**
     * REPLACE turns this into an upsert, so a newer checkpoint for the same scene overwrites the
     * old row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(checkpoint: SceneCheckpointEntity)

    /**
     * Returns null when the scene has no saved checkpoint.
     */
    @Query("SELECT * FROM scene_checkpoints WHERE sceneId = :sceneId")
    suspend fun forScene(sceneId: String): SceneCheckpointEntity?

    @Query("DELETE FROM scene_checkpoints WHERE sceneId = :sceneId")
    suspend fun delete(sceneId: String)
}
