package com.ralvero.app.domain.model

// 学生附加资料
data class StudentProfile(
    val userId: Long,
    val studentId: String,       // 学号
    val schoolId: Long,
    val collegeId: Long,         // 所属学院
    val major: String,           // 专业
    val className: String,       // 班级
    val enrollmentYear: Int = 2024,  // 入学年份
)
