/*
 * Turns a per-request key function into an index-based key lookup over a fixed list.
 */
package com.ralvero.app.ui.leave

import com.ralvero.app.data.remote.RemoteLeaveRequest

private class TodayLeaveKeyOf(

    private val key: (RemoteLeaveRequest) -> Any,

    private val items: List<RemoteLeaveRequest>,

) : (Int) -> Any {

    override fun invoke(index: Int): Any{

        // Unlike the content type, the key may not be null, and an out-of-range index throws.
        return key(items[index])

    }

}

internal fun todayLeaveKeyOf(key: (RemoteLeaveRequest) -> Any, items: List<RemoteLeaveRequest>): (Int) -> Any =
    TodayLeaveKeyOf(key, items)
