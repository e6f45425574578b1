/*
 * Turns a per-request content-type function into an index-based one that looks up items[index] and
 * returns its content type.
 */
package com.ralvero.app.ui.leave

import com.ralvero.app.data.remote.RemoteLeaveRequest

private class TodayLeaveContentTypeOf(

    private val contentType: (RemoteLeaveRequest) -> Any?,

    private val items: List<RemoteLeaveRequest>,

) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {

        // An index outside items throws rather than returning null.
        return contentType(items[index])

    }

}

internal fun todayLeaveContentTypeOf(
    contentType: (RemoteLeaveRequest) -> Any?,
    items: List<RemoteLeaveRequest>,
): (Int) -> Any? = TodayLeaveContentTypeOf(contentType, items)
