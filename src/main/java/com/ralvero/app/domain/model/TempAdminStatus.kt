/*
 * Four assignment states, each pairing a code string with a display label.
 */
package com.ralvero.app.domain.model

enum class TempAdminStatus(val code: String, val label: String) {
    PENDING("PENDING", "待开始"),
    ACTIVE("ACTIVE", "生效中"),
    EXPIRED("EXPIRED", "已到期"),
    TERMINATED("TERMINATED", "已提前终止"),
}
