/*
 * Room access to a user's received messages, newest sentAt first, with an unread count over isRead
 * = 0 and markRead setting the flag by id; an unknown id updates nothing.
 */
package com.ralvero.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.ralvero.app.data.local.entity.MessageEntity

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE recipientId = :userId ORDER BY sentAt DESC")
    suspend fun getByUser(userId: Long): List<MessageEntity>

    @Query("SELECT COUNT(*) FROM messages WHERE recipientId = :userId AND isRead = 0")
    suspend fun getUnreadCount(userId: Long): Int

    @Insert
    suspend fun insert(message: MessageEntity): Long

    @Query("UPDATE messages SET isRead = 1 WHERE id = :id")
    suspend fun markRead(id: Long)
}
