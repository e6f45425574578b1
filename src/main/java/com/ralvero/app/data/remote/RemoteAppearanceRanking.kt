/*
 * Every field has a default, so an empty ranking can be built with no arguments.
 */
package com.ralvero.app.data.remote

data class RemoteAppearanceRanking(
    val seasonKey: String = "",
    val participating: Boolean = false,
    val fairnessNotice: String = "",
    val candidates: List<RemoteAppearanceCandidate> = emptyList(),
)
