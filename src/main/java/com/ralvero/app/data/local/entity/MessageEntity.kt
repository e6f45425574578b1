package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message in a recipient's inbox. It starts unread; sentAt is epoch milliseconds.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val recipientId: Long,
    val isRead: Boolean = false,
    val sentAt: Long = System.currentTimeMillis()
)
