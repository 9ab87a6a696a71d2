/*
 * Records finished scenes and lists their ids.
 */
package com.tordavex.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SceneCompletionDao {
    /**
     * On a primary-key conflict, REPLACE overwrites the row instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(completion: SceneCompletionEntity)

    /**
     * The query has no ORDER BY, so the id order is unspecified.
     */
    @Query("SELECT sceneId FROM scene_completions")
    suspend fun completedSceneIds(): List<String>
}
