/*
 * Holds a college's name and the id of its school.
 */
package com.ralvero.app.domain.model

data class College(
    val id: Long = 0L,
    val name: String,
    val schoolId: Long
)
