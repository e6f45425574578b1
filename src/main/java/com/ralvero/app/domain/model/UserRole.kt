/*
 * Lists user roles, each with a stored code string and a display label, and sorts them into admin
 * and temporary-admin groups.
 */
package com.ralvero.app.domain.model

enum class UserRole(val code: String, val label: String) {
    STUDENT("STUDENT", "学生"),
    TEACHER("TEACHER", "教师"),
    SUPER_ADMIN("SUPER_ADMIN", "超级管理员"),
    SCHOOL_ADMIN("SCHOOL_ADMIN", "学校管理员"),
    COLLEGE_ADMIN("COLLEGE_ADMIN", "学院管理员"),
    TEMP_SCHOOL_ADMIN("TEMP_SCHOOL_ADMIN", "临时学校管理员"),
    TEMP_COLLEGE_ADMIN("TEMP_COLLEGE_ADMIN", "临时学院管理员");

    /**
     * Every role except STUDENT and TEACHER counts as admin.
     */
    val isAdmin get() = this in listOf(SUPER_ADMIN, SCHOOL_ADMIN, COLLEGE_ADMIN, TEMP_SCHOOL_ADMIN, TEMP_COLLEGE_ADMIN)
    val isTempAdmin get() = this in listOf(TEMP_SCHOOL_ADMIN, TEMP_COLLEGE_ADMIN)

    companion object {
        // An unknown code falls back to STUDENT instead of failing.
        fun fromCode(code: String) = entries.find { it.code == code } ?: STUDENT
    }
}
