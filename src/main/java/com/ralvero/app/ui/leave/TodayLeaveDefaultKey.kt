package com.ralvero.app.ui.leave

/**
 * Ignores its argument and yields null for every index.
 */
private object TodayLeaveDefaultKey : (Any) -> Any? {

    override fun invoke(index: Any): Any? {
        return null

    }

}

internal fun todayLeaveDefaultKey(): (Any) -> Any? = TodayLeaveDefaultKey
