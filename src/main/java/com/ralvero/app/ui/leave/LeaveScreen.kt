package com.ralvero.app.ui.leave

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.brandMintFill
import com.ralvero.app.ui.theme.cardSurface
import com.ralvero.app.ui.theme.dangerRed
import com.ralvero.app.ui.theme.deepInk
import com.ralvero.app.ui.theme.secondaryText
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.viewmodel.LeaveViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LeaveScreen(
    role: String,
    onBack: () -> Unit,
    deepLinkRequestId: String? = null,
    viewModel: LeaveViewModel = hiltViewModel()
) {
    val state by viewModel.state.collectAsState()
    val showCreate = remember { mutableStateOf(false) }
    val reviewTarget = remember { mutableStateOf<RemoteLeaveRequest?>(null) }
    // This flag feeds the review dialog's submitting state. Whether the dialog shows depends on
    // reviewTarget alone, so every path that opens it resets this to false.
    val showReview = remember { mutableStateOf(false) }
    val detailTarget = remember { mutableStateOf<RemoteLeaveRequest?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }

    // The list is reloaded whenever the role changes.
    LaunchedEffect(role) {
        viewModel.load(role)
    }

    // Runs once per distinct deep-link id. A null id loads nothing.
    LaunchedEffect(deepLinkRequestId) {
        deepLinkRequestId?.let { viewModel.loadDetail(it) }
    }

    // Reloads the detail whenever the selected id changes. A null id loads nothing.
    LaunchedEffect(detailTarget.value?.id) {
        detailTarget.value?.id?.let { viewModel.loadDetail(it) }
    }

    // Keyed on both message and error, so either change restarts this effect and cancels a
    // snackbar still on screen. The message wins when both are set. showSnackbar suspends until
    // the snackbar is dismissed or times out, so clearFeedback runs only after that.
    LaunchedEffect(state.message, state.error) {
        val message = state.message ?: state.error
        if (message != null) {
            snackbarHostState.showSnackbar(message)
            viewModel.clearFeedback()
        }
    }

    if (reviewTarget.value != null) {
        // Captured as a local so that onSubmit and its completion callback act on the request that
        // was open when the dialog was built.
        val target = reviewTarget.value!!
        ReviewLeaveDialog(
            request = target,
            submitting = showReview.value,
            onDismiss = {
                reviewTarget.value = null
                showReview.value = false
            },
            onSubmit = { approve, comment ->
                showReview.value = true
                viewModel.reviewLeave(target.id, approve, comment) {
                    // Runs as reviewLeave's completion callback. It clears the submitting flag and
                    // closes the dialog in one step.
                    showReview.value = false
                    reviewTarget.value = null
                }
            }
        )
    }

    if (showCreate.value) {
        // This uses the shared state.loading flag as its submitting indicator, the same flag that
        // drives the list spinner.
        CreateLeaveDialog(
            submitting = state.loading,
            onDismiss = { showCreate.value = false },
            onSubmit = { leaveType, startDate, endDate, reason, emergencyContact, dormBuilding ->
                viewModel.createLeave(
                    leaveType = leaveType,
                    startDate = startDate,
                    endDate = endDate,
                    reason = reason,
                    emergencyContact = emergencyContact,
                    dormBuilding = dormBuilding
                ) {
                    // The dialog closes only through createLeave's completion callback, so it
                    // stays open until that callback runs.
                    showCreate.value = false
                }
            }
        )
    }

    // The detail dialog follows state.detail, not detailTarget, so a detail loaded from a deep
    // link opens it too. Dismissing clears both, so the id effect can fire again for the same item
    // later.
    state.detail?.let { detail ->
        // Counselors and admins may review; teachers only with counselor capability.
        val canReview = role == "COUNSELOR" ||
            role in listOf("PLATFORM_ADMIN", "SUPER_ADMIN", "SCHOOL_ADMIN", "COLLEGE_ADMIN") ||
            (role == "TEACHER" && state.hasCounselorCapability)
        // onReview closes the detail and opens the review dialog for the same request, with
        // submitting reset.
        LeaveDetailDialog(
            detail = detail,
            loading = state.detailLoading,
            canReview = canReview,
            onDismiss = {
                viewModel.clearDetail()
                detailTarget.value = null
            },
            onReview = { _ ->
                reviewTarget.value = detail.request
                showReview.value = false
                viewModel.clearDetail()
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (role == "STUDENT") "请假 / 晚归中心" else "请假审批中心") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (role == "STUDENT") {
                // Only students can create requests, so the button exists only for that role.
                ExtendedFloatingActionButton(
                    text = { Text("发起申请") },
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    onClick = { showCreate.value = true },
                    containerColor = brandGreen
                )
            }
        }
    ) { padding ->
        if (state.loading && state.items.isEmpty()) {
            // The full-screen spinner appears only while nothing is loaded yet. Once items exist,
            // the list stays visible during later loads.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (state.items.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                // Students, and teachers without counselor capability, see the personal "no
                // records" text. Every other case sees the reviewer text.
                Text(
                    if (role == "STUDENT") "你还没有请假记录"
                    else if (role == "TEACHER" && role !in listOf("PLATFORM_ADMIN", "SUPER_ADMIN") && !state.hasCounselorCapability) "你还没有请假记录"
                    else "当前还没有待处理或历史申请",
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                items(state.items) { item ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Setting detailTarget also starts the id-keyed effect above. Both
                                // paths pass the same id to loadDetail.
                                detailTarget.value = item
                                viewModel.loadDetail(item.id)
                            },
                        shape = RoundedCornerShape(22.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = if (item.status == "APPROVED") brandMintFill else cardSurface
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(item.leaveType, style = MaterialTheme.typography.titleMedium, color = deepInk, fontWeight = FontWeight.Bold)
                            Text(item.studentName, style = MaterialTheme.typography.bodyMedium, color = secondaryText)
                            Text("时间：${item.startDate} - ${item.endDate}", style = MaterialTheme.typography.bodySmall, color = secondaryText)
                            Text("理由：${item.reason}", style = MaterialTheme.typography.bodySmall, color = secondaryText)
                            if (!item.counselorComment.isNullOrBlank()) {
                                Text("辅导员意见：${item.counselorComment}", style = MaterialTheme.typography.bodySmall, color = Color(0xFF0F766E))
                            }
                            if (!item.supervisorComment.isNullOrBlank()) {
                                Text("上级意见：${item.supervisorComment}", style = MaterialTheme.typography.bodySmall, color = Color(0xFF1D4ED8))
                            }
                            // The raw status string is shown. Only APPROVED is green; every other
                            // status, PENDING included, is red.
                            Text(item.status, style = MaterialTheme.typography.labelLarge, color = if (item.status == "APPROVED") successGreen else dangerRed, fontWeight = FontWeight.SemiBold)
                            // This looks only at role and status. It shows for every role other
                            // than STUDENT whenever the item is PENDING.
                            if (role != "STUDENT" && item.status == "PENDING") {
                                Spacer(modifier = Modifier.height(8.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    Button(
                                        modifier = Modifier.weight(1f),
                                        onClick = {
                                            reviewTarget.value = item
                                            showReview.value = false
                                        },
                                        shape = RoundedCornerShape(18.dp),
                                        colors = ButtonDefaults.buttonColors(containerColor = successGreen)
                                    ) {
                                        Text("审批处理")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
