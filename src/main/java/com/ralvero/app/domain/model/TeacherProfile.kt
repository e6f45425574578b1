package com.ralvero.app.domain.model

// 老师附加资料
data class TeacherProfile(
    val userId: Long,
    val teacherId: String,       // 教工号
    val schoolId: Long,
    val collegeId: Long,         // 所属学院
    val title: String = "",      // 职称
)
