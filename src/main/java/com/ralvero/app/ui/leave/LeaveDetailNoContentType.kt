package com.ralvero.app.ui.leave

// Default content type for every item: none.
private object LeaveDetailNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

internal fun leaveDetailNoContentType(): (Any?) -> Any? = LeaveDetailNoContentType
