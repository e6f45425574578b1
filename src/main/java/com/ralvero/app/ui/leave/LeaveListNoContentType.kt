package com.ralvero.app.ui.leave

// Default content type for every item: none.
private object LeaveListNoContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every list row gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}

internal fun leaveListNoContentType(): (Any?) -> Any? = LeaveListNoContentType
