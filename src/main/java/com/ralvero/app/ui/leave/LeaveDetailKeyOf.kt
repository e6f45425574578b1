/*
 * Turns a per-item key function into an index lookup: each call applies key to items[index].
 */
package com.ralvero.app.ui.leave

private class LeaveDetailKeyOf(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

internal fun leaveDetailKeyOf(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = LeaveDetailKeyOf(key, items)
