/*
 * Renders the student main screen body as a function object that takes the surrounding padding,
 * and picks one of three views from shared state: a centered spinner while loading, a failure
 * message with a retry button when an error is set, or else the tab body chosen by selectedTab.
 * Each view reads State holders passed in at construction, so the screen recomposes as they
 * change. Actions that need the user id read authState only when tapped, and call the view model
 * only when that value is above zero.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.viewmodel.AuthViewModel
import com.ralvero.app.viewmodel.ForumListUiState
import com.ralvero.app.viewmodel.ForumViewModel
import com.ralvero.app.viewmodel.StudentUiState
import com.ralvero.app.viewmodel.StudentViewModel

/**
 * Holding State objects rather than plain values lets invoke read the latest value on each
 * recomposition. selectedTab is mutable because some callbacks below switch tabs themselves.
 */
class StudentMainScreenContent(
    private val onNavigateToPostDetail: (String) -> Unit,
    private val onNavigateToCreatePost: () -> Unit,
    private val onNavigateToShop: () -> Unit,
    private val onNavigateToGrowthDetail: () -> Unit,
    private val authState: State<Long>,
    private val viewModel: StudentViewModel,
    private val forumViewModel: ForumViewModel,
    private val authViewModel: AuthViewModel,
    private val onLogout: () -> Unit,
    private val state: State<StudentUiState>,
    private val selectedTab: MutableIntState,
    private val forumState: State<ForumListUiState>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Branches are checked in order, so loading wins over an error: a state that is both
        // loading and failed shows only the spinner.
        when {
            state.value.isLoading -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = brandGreen)
                }
            }
            state.value.error != null -> {
                Box(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("加载失败", color = errorRed)
                        // The id is read at tap time. With authState at 0 or below the tap does
                        // nothing and the error view stays up.
                        TextButton(onClick = { if (authState.value > 0) viewModel.loadData(authState.value) }) {
                            Text("重试")
                        }
                    }
                }
            }
            else -> {
                // Tab numbers 0 to 6 each map to one body. Any other value matches no branch,
                // leaving the area empty.
                when (selectedTab.intValue) {
                    // Home gets at most the first five forum posts, and take(5) returns the whole
                    // list when it is shorter. Its notification and evaluation callbacks switch
                    // tabs by writing 6 or 1 into selectedTab, which recomposes this when.
                    0 -> HomeTabContent(
                        state = state.value,
                        forumPosts = forumState.value.posts.take(5),
                        paddingValues = padding,
                        onNavigateToPostDetail = onNavigateToPostDetail,
                        onNavigateToCreatePost = onNavigateToCreatePost,
                        onNavigateToShop = onNavigateToShop,
                        onNavigateToGrowthDetail = onNavigateToGrowthDetail,
                        onNavigateToNotifications = { selectedTab.intValue = 6 },
                        onNavigateToEvaluation = { selectedTab.intValue = 1 },
                        onCompleteTask = { taskType -> if (authState.value > 0) viewModel.completeDailyTask(taskType, authState.value) }
                    )
                    // Submitting an evaluation passes the course, per-dimension scores and text
                    // along with the current id, and is skipped when authState is not positive.
                    1 -> GrowthTabContent(
                        state = state.value,
                        paddingValues = padding,
                        onNavigateToGrowthDetail = onNavigateToGrowthDetail,
                        onSubmitEvaluation = { courseId, dimensionScores, textFeedback -> if (authState.value > 0) viewModel.submitEvaluation(courseId, dimensionScores, textFeedback, authState.value) }
                    )
                    // The pet tab and the ranking and notification tabs below get the view model
                    // itself and make their own calls on it.
                    2 -> PetCompanionTabContent(
                        state = state.value,
                        paddingValues = padding,
                        viewModel = viewModel,
                        onNavigateToShop = onNavigateToShop
                    )
                    // Only the forum tab is driven by forumState rather than the student state, so
                    // it still renders from forum data once the student state has loaded.
                    3 -> ForumTabContent(
                        state = forumState.value,
                        paddingValues = padding,
                        onNavigateToPostDetail = onNavigateToPostDetail,
                        onNavigateToCreatePost = onNavigateToCreatePost,
                        forumViewModel = forumViewModel
                    )
                    4 -> RankingTabContent(
                        state = state.value,
                        paddingValues = padding,
                        viewModel = viewModel
                    )
                    // Profile is the only tab given the auth view model and the logout callback.
                    5 -> ProfileTabContent(
                        state = state.value,
                        paddingValues = padding,
                        authViewModel = authViewModel,
                        viewModel = viewModel,
                        onNavigateToShop = onNavigateToShop,
                        onLogout = onLogout
                    )
                    6 -> NotificationCenterContent(
                        state = state.value,
                        paddingValues = padding,
                        viewModel = viewModel
                    )
                }
            }
        }
    }
}
