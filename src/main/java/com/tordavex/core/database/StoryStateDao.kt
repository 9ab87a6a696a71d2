/*
 * Room access to the single story-state row.
 */
package com.tordavex.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StoryStateDao {
    /**
     * Reads the row whose id is 'active', or returns null if none has been saved yet; upsert
     * replaces any row with the same id.
     */
    @Query("SELECT * FROM story_state WHERE id = 'active' LIMIT 1")
    suspend fun active(): StoryStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(state: StoryStateEntity)
}
