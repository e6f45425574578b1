/*
 * Fetches admin announcements through the view model's shared API client, using the token supplied
 * at construction.
 */
package com.ralvero.app.viewmodel

import com.ralvero.app.data.remote.RemoteAdminAnnouncement
import com.ralvero.app.data.remote.listAdminAnnouncements

class AnnouncementsLoader(
    private val model: OperationsViewModel,
    private val token: String
) {
    /**
     * A failed request gives an empty list, the same as having no announcements.
     */
    suspend fun load(): List<RemoteAdminAnnouncement> =
        model.apiClient.listAdminAnnouncements(token).getOrElse { emptyList() }
}
