/*
 * Immutable record of one remote appearance entry for a pet, with its vote and exposure counts and
 * equipped items.
 */
package com.ralvero.app.data.remote

data class RemoteAppearanceCandidate(
    val entryId: String,
    val petId: String,
    val displayName: String,
    val speciesCode: String,
    val speciesName: String,
    val voteCount: Int,
    val exposureCount: Int,
    val equippedItems: Map<String, String>,
)
