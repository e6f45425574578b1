package com.ralvero.app.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ralvero.app.ui.admin.AdminMainScreen
import com.ralvero.app.ui.auth.LoginScreen
import com.ralvero.app.ui.forum.CreatePostScreen
import com.ralvero.app.ui.forum.ForumPostDetailScreen
import com.ralvero.app.ui.leave.LeaveScreen
import com.ralvero.app.ui.notification.AnnouncementScreen
import com.ralvero.app.ui.notification.NotificationPermissionPrompt
import com.ralvero.app.ui.profile.GrowthDetailScreen
import com.ralvero.app.ui.shop.ShopScreen
import com.ralvero.app.ui.student.StudentMainScreen
import com.ralvero.app.ui.teacher.TeacherMainScreen
import com.ralvero.app.viewmodel.AuthViewModel

// onDeepLinkFollowed and onLinkTokenUsed tell the caller to drop a followed deep link and a spent
// reset or verification token.
@Composable
fun AppNavHost(passwordResetToken: String? = null, emailVerificationToken: String? = null, pendingAppDeepLink: String? = null, onDeepLinkFollowed: () -> Unit = {}, onLinkTokenUsed: () -> Unit = {}) {
    val navController = rememberNavController()
    val authViewModel: AuthViewModel = hiltViewModel()
    
    // 启动时检查自动登录
    androidx.compose.runtime.LaunchedEffect(Unit) {
        authViewModel.checkAutoLogin()
    }
    
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
    val userRole by authViewModel.currentUserRole.collectAsState()
    val needsPasswordChange by authViewModel.needsPasswordChange.collectAsState()
    val sessionChecked by authViewModel.sessionChecked.collectAsState()
    // The prompt is enabled only once the session is known and the user is logged in.
    NotificationPermissionPrompt(enabled = sessionChecked && isLoggedIn)
    // A reset or verification token always lands on login with the whole back stack removed, even
    // when a session was restored.
    androidx.compose.runtime.LaunchedEffect(passwordResetToken, emailVerificationToken, sessionChecked) {
        // Before the session check the graph isn't built yet; it then starts on login anyway. The
        // effect may run after sessionChecked turned true but before the graph is built: the
        // composition that builds it reruns the effect.
        if (!sessionChecked || navController.currentBackStackEntry == null) return@LaunchedEffect
        if (!passwordResetToken.isNullOrBlank() || !emailVerificationToken.isNullOrBlank()) {
            // An earlier sign-in's success would send login straight back to a home screen.
            authViewModel.clearError()
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }
    // Reruns whenever the session check, login state or role changes, so a link that arrives
    // before login is sent to login first and followed once isLoggedIn turns true. Once followed,
    // the link is cleared, so a later sign-in does not open it again.
    val onLogin = navController.currentBackStackEntryAsState().value?.destination?.route == "login"
    androidx.compose.runtime.LaunchedEffect(pendingAppDeepLink, sessionChecked, isLoggedIn, userRole, onLogin) {
        // As above, nothing is followed before the graph is built.
        if (!sessionChecked || navController.currentBackStackEntry == null || pendingAppDeepLink.isNullOrBlank()) return@LaunchedEffect
        if (!isLoggedIn) {
            navController.navigate("login")
            return@LaunchedEffect
        }
        // A sign-in first takes login's own way to the role's home; the link is followed from there.
        if (onLogin) return@LaunchedEffect
        when {
            // The approval notification's links and its receiver's link open the detail too.
            listOf("detail", "approval", "reject", "approve-confirm").any { pendingAppDeepLink.startsWith("peita://leave/$it/") } -> {
                val id = pendingAppDeepLink.substringAfterLast('/')
                // A link with nothing after the prefix opens nothing.
                if (id.isNotBlank()) navController.navigate(NavRoutes.leaveDetail(id))
            }
            pendingAppDeepLink.startsWith("peita://leave/") -> navController.navigate(NavRoutes.leave(userRole))
            pendingAppDeepLink.startsWith("peita://announcement/") ||
                pendingAppDeepLink.startsWith("peita://notifications/") -> navController.navigate("announcements")
        }
        onDeepLinkFollowed()
    }

    // 在会话检查完成前显示加载
    if (!sessionChecked) {
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier.fillMaxSize(),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            androidx.compose.material3.CircularProgressIndicator()
        }
        // NavHost is not built until the session check finishes, so startDestination is never
        // computed from the initial logged-out state.
        return
    }

    // A pending password change overrides the role and keeps the user on login. A logged-in role
    // not listed here also stays on login.
    val startDestination = when {
        needsPasswordChange -> "login"
        !passwordResetToken.isNullOrBlank() -> "login"
        !emailVerificationToken.isNullOrBlank() -> "login"
        isLoggedIn -> when (userRole) {
            "STUDENT" -> "student_main"
            "TEACHER" -> "teacher_main"
            "COUNSELOR" -> NavRoutes.leave("COUNSELOR")
            "PLATFORM_ADMIN", "SUPER_ADMIN", "SCHOOL_ADMIN", "COLLEGE_ADMIN", "TEMP_SCHOOL_ADMIN", "TEMP_COLLEGE_ADMIN" -> "admin_main"
            else -> "login"
        }
        else -> "login"
    }

    NavHost(
        navController = navController,
        startDestination = startDestination
    ) {
        composable("login") {
            LoginScreen(
                initialResetToken = passwordResetToken,
                initialEmailVerificationToken = emailVerificationToken,
                // The host's own view model, so that its isLoggedIn turns true with this sign-in and
                // a pending deep link is followed.
                model = authViewModel,
                onLinkTokenUsed = onLinkTokenUsed,
                onLoginSuccess = { role ->
                    // Once the sign-in turned isLoggedIn true, the graph already starts on the
                    // role's home (and a pending link may have been followed from there).
                    if (navController.currentDestination?.route != "login") return@LoginScreen
                    val destination = when (role) {
                        "COUNSELOR" -> NavRoutes.leave("COUNSELOR")
                        "TEACHER" -> "teacher_main"
                        "STUDENT" -> "student_main"
                        else -> "admin_main"
                    }
                    navController.navigate(destination) {
                        // Removes login from the stack so Back from the home screen does not
                        // return to it.
                        popUpTo("login") { inclusive = true }
                    }
                }
            )
        }

        composable("student_main") {
            StudentMainScreen(
                onPostClick = { postId ->
                    navController.navigate(NavRoutes.postDetail(postId))
                },
                onCreatePost = {
                    navController.navigate("create_post")
                },
                onNavigateToShop = {
                    navController.navigate("shop")
                },
                onNavigateToGrowthDetail = {
                    navController.navigate("growth_detail")
                },
                onNavigateToLeave = {
                    navController.navigate(NavRoutes.leave("STUDENT"))
                },
                onNavigateToAnnouncements = {
                    navController.navigate("announcements")
                },
                onLogout = {
                    authViewModel.logout()
                    navController.navigate("login") {
                        // Clears every entry so Back cannot reach screens from the ended session.
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }

        composable("teacher_main") {
            TeacherMainScreen(
                onPostClick = { postId ->
                    navController.navigate(NavRoutes.postDetail(postId))
                },
                onCreatePost = {
                    navController.navigate("create_post")
                },
                onNavigateToLeave = {
                    navController.navigate(NavRoutes.leave("TEACHER"))
                },
                onNavigateToAnnouncements = {
                    navController.navigate("announcements")
                },
                onLogout = {
                    authViewModel.logout()
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }

        composable("admin_main") {
            AdminMainScreen(
                onPostClick = { postId ->
                    navController.navigate(NavRoutes.postDetail(postId))
                },
                onCreatePost = {
                    navController.navigate("create_post")
                },
                onLogout = {
                    authViewModel.logout()
                    navController.navigate("login") {
                        popUpTo(0) { inclusive = true }
                    }
                }
            )
        }

        composable("forum_post_detail/{postId}") { backStackEntry ->
            val postId = backStackEntry.arguments?.getString("postId") ?: ""
            ForumPostDetailScreen(
                postId = postId,
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable("create_post") {
            CreatePostScreen(
                onBack = {
                    navController.popBackStack()
                },
                onPostCreated = {
                    navController.popBackStack()
                }
            )
        }

        composable("shop") {
            ShopScreen(
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable("growth_detail") {
            GrowthDetailScreen(
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable("leave/{role}") { backStackEntry ->
            val role = backStackEntry.arguments?.getString("role") ?: ""
            LeaveScreen(
                role = role,
                onBack = {
                    if (!navController.popBackStack()) {
                        // The counsellor's home has no other way out: leaving it signs out.
                        authViewModel.logout()
                        navController.navigate("login") {
                            popUpTo(0) { inclusive = true }
                        }
                    }
                },
                initialRequestId = null
            )
        }

        composable("leave_detail/{requestId}") { backStackEntry ->
            val requestId = backStackEntry.arguments?.getString("requestId") ?: ""
            LeaveScreen(
                role = userRole,
                onBack = { navController.popBackStack() },
                initialRequestId = requestId
            )
        }

        composable("announcements") {
            AnnouncementScreen(
                onBack = { navController.popBackStack() }
            )
        }
    }
}
