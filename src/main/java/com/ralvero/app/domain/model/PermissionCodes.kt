package com.ralvero.app.domain.model

/**
 * Every permission code PermissionChecker knows. SUPER_ADMIN holds all of them;
 * ANONYMOUS_IDENTITY_VIEW comes only with this full list or a temporary grant.
 */
object PermissionCodes {
    val allPermissions: List<String> = listOf(
        "USER_MANAGE", "COURSE_MANAGE",
        "CLASS_MANAGE", "ACTIVITY_REVIEW",
        "FORUM_REVIEW", "ADMIN_MANAGE",
        "TEMP_ADMIN_MANAGE", "NOTICE_MANAGE",
        "DATA_EXPORT", "OPERATION_LOG_VIEW",
        "GROWTH_RULE_MANAGE", "ANONYMOUS_IDENTITY_VIEW"
    )
}
