package com.ralvero.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ralvero.app.domain.model.User
import com.ralvero.app.domain.model.UserRole

@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val account: String,
    val displayName: String,
    val role: String,
    val schoolId: Long,
    val collegeId: Long = 0,
    val major: String = "",
    val className: String = "",
    val phone: String = "",
    val isFrozen: Boolean = false,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Copies every column unchanged except role, which goes through UserRole.fromCode.
     */
    fun toDomain(): User = User(
        id = id,
        account = account,
        displayName = displayName,
        role = UserRole.fromCode(role),
        schoolId = schoolId,
        collegeId = collegeId,
        major = major,
        className = className,
        phone = phone,
        isFrozen = isFrozen,
        createdAt = createdAt
    )
}
