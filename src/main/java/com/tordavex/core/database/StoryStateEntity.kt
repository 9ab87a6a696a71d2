/*
 * Room row holding the whole story state as a JSON string, with id defaulting to 'active'.
 */
package com.tordavex.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "story_state")
data class StoryStateEntity(@PrimaryKey val id: String = "active", val stateJson: String, val updatedAt: String)
