/*
 * Every field has a default, so a bare instance gives version 1, scores 1 to 5, a suggestion limit
 * of 500 and no dimensions.
 */
package com.ralvero.app.data.remote

data class RemoteEvaluationTemplate(
    val version: Int = 1,
    val scoreMin: Int = 1,
    val scoreMax: Int = 5,
    val suggestionMaxLength: Int = 500,
    val dimensions: List<RemoteEvaluationDimension> = emptyList(),
)
