/*
 * Fetches forum categories through the view model's API client and turns a failed request into an
 * empty list.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteForumCategory
import com.ralvero.app.data.remote.listForumCategories

suspend fun loadForumCategories(
    model: ForumViewModel,
    token: String,
): List<RemoteForumCategory> {
    return model.apiClient.listForumCategories(token).getOrElse { emptyList() }
}
