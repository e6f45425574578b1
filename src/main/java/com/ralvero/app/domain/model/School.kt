/*
 * Holds a school record; only name must be supplied, and id and code have defaults.
 */
package com.ralvero.app.domain.model

data class School(
    val id: Long = 0,
    val name: String,
    val code: String = ""
)
