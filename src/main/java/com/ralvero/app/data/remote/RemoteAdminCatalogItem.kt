/*
 * One catalog entry whose six fields, createdAt included, are all strings.
 */
package com.ralvero.app.data.remote

data class RemoteAdminCatalogItem(
    val id: String,
    val code: String,
    val name: String,
    val status: String,
    val subtitle: String,
    val createdAt: String,
)
