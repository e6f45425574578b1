/*
 * Holds one tier rule: a code, a name, minimum points and a division count.
 */
package com.ralvero.app.data.remote

data class RemoteRankTierRule(
    val code: String,
    val name: String,
    val minPoints: Int,
    val divisions: Int,
)
