/*
 * Message filter choices, each carrying a fixed Chinese text label.
 */
package com.ralvero.app.viewmodel

enum class MessageFilter(val label: String) {
    ALL("全部"),
    UNREAD("未读"),
    ANNOUNCEMENT("公告"),
    BUSINESS("业务通知"),
}
