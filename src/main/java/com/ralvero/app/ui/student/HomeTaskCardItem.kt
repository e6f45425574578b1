/*
 * Passes the state's daily tasks and task message to TaskCard and forwards the completion callback
 * unchanged.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralvero.app.viewmodel.StudentUiState

@Composable
internal fun LazyItemScope.HomeTaskCardItem(
    state: StudentUiState,
    onCompleteTask: (String) -> Unit
) {
    TaskCard(
        tasks = state.dailyTasks,
        message = state.taskMessage,
        onCompleteTask = onCompleteTask
    )
}
