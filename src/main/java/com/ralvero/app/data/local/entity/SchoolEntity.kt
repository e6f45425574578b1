package com.ralvero.app.data.local.entity

/**
 * 实体 - 学校
 */
data class SchoolEntity(
    val id: Long = 0,
    val name: String,
    val code: String = ""
)
