/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list, the shape
 * lazy item builders expect.
 */
package com.ralvero.app.ui.leave

private class LeaveDetailContentTypeOf(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

internal fun leaveDetailContentTypeOf(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    LeaveDetailContentTypeOf(contentType, items)
