/*
 * Room table of user–post favorite rows; the schema declares no unique index on the pair.
 */
package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "forum_favorites"
)
data class ForumFavoriteEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val userId: Long,
    val postId: Long,
    val createdAt: Long = System.currentTimeMillis()
)
