package com.ralvero.app.ui.leave

// Maps a leave type code to its display label; unknown codes show as "other".
private fun leaveTypeLabel(value: String): String = when (value) {
    "SICK" -> "病假"
    "PERSONAL" -> "事假"
    "OFFICIAL" -> "公假"
    "BEREAVEMENT" -> "丧假"
    else -> "其他"
}

// Maps a leave request status code to its display label; unknown codes are shown as-is.
private fun statusLabel(value: String): String = when (value) {
    "PENDING_APPROVAL" -> "待审批"
    "APPROVED_PENDING_START" -> "已批准·待生效"
    "ON_LEAVE" -> "请假中"
    "SUPPLEMENT_REQUIRED" -> "待补充"
    "REJECTED" -> "已驳回"
    "COMPLETED" -> "已结束"
    "CANCELLATION_PENDING" -> "取消审批中"
    "CANCELLED" -> "已取消"
    "REVOKED" -> "已撤销"
    "WITHDRAWN" -> "已撤回"
    "DRAFT" -> "草稿"
    else -> value
}

// Maps a student's summarized leave display status to its label; unknown codes are shown as-is.
private fun displayStatusLabel(value: String): String = when (value) {
    "ON_LEAVE" -> "请假中"
    "WITHDRAWN" -> "已撤销"
    "NONE" -> "未请假"
    "PENDING" -> "申请中"
    "REJECTED" -> "已驳回"
    "COMPLETED" -> "已结束"
    else -> value
}
