package com.ralvero.app.data.remote

import org.json.JSONArray

/**
 * Null gives an empty list. Missing and blank entries are dropped, so the result can be shorter.
 */
internal fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    return List(length()) { optString(it, "") }
        .filter { it.isNotBlank() }
}
