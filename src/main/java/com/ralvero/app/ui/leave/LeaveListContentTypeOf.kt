/*
 * Index-to-content-type adapter for the request list, built the same way as the detail one.
 */
package com.ralvero.app.ui.leave

private class LeaveListContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/**
 * Each call to the result looks up items by index at that moment.
 */
internal fun leaveListContentTypeOf(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    LeaveListContentTypeOf(contentType, items)
