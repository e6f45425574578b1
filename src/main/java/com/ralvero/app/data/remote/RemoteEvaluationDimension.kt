/*
 * Holds one dimension's key, label, help text, weight and required flag, plus its item's key and
 * label.
 */
package com.ralvero.app.data.remote

data class RemoteEvaluationDimension(
    val key: String,
    val label: String,
    val helpText: String,
    val weight: Double,
    val required: Boolean,
    val itemKey: String,
    val itemLabel: String
)
