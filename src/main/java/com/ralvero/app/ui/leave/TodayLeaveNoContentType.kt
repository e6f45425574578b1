package com.ralvero.app.ui.leave

/**
 * Ignores its argument and yields null for every item.
 */
private object TodayLeaveNoContentType : (Any) -> Any? {

    override fun invoke(item: Any): Any? {
        return null

    }

}

internal fun todayLeaveNoContentType(): (Any) -> Any? = TodayLeaveNoContentType
