/*
 * Central route strings for navigation; patterns with brace placeholders are paired with builder
 * functions that fill in the argument.
 */
package com.ralvero.app.ui.navigation

object NavRoutes {
    const val LOGIN = "login"
    const val STUDENT_MAIN = "student_main"
    const val TEACHER_MAIN = "teacher_main"
    const val ADMIN_MAIN = "admin_main"
    const val SHOP = "shop"
    const val FORUM_POST_DETAIL = "forum_post_detail/{postId}"
    const val CREATE_POST = "create_post"
    const val LEAVE = "leave/{role}"
    const val LEAVE_DETAIL = "leave_detail/{requestId}"
    const val GROWTH_DETAIL = "growth_detail"
    const val ANNOUNCEMENTS = "announcements"
    /**
     * Builds a concrete FORUM_POST_DETAIL route, e.g. postDetail("42") gives
     * "forum_post_detail/42"; the id is inserted as is.
     */
    fun postDetail(postId: String) = "forum_post_detail/$postId"
    fun leave(role: String) = "leave/$role"
    fun leaveDetail(requestId: String) = "leave_detail/$requestId"
}
