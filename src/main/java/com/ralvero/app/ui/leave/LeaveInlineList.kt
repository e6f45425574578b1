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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteLeaveRequest
import com.ralvero.app.ui.theme.brandMintFill
import com.ralvero.app.ui.theme.cardSurface
import com.ralvero.app.ui.theme.dangerRed
import com.ralvero.app.ui.theme.deepInk
import com.ralvero.app.ui.theme.secondaryText
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.viewmodel.LeaveUiState
import com.ralvero.app.viewmodel.LeaveViewModel

/**
 * The screen body as it first stood, drawing every request card inline. LeaveScreen now shows
 * LeaveScreenBody instead, which adds the teacher view and the error text.
 */
@Composable
private fun LeaveInlineList(
    padding: PaddingValues,
    role: String,
    state: LeaveUiState,
    viewModel: LeaveViewModel,
    reviewTarget: MutableState<RemoteLeaveRequest?>,
    showReview: MutableState<Boolean>,
    detailTarget: MutableState<RemoteLeaveRequest?>,
) {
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
                        Text("时间：${item.startsAt} - ${item.endsAt}", style = MaterialTheme.typography.bodySmall, color = secondaryText)
                        Text("理由：${item.reason}", style = MaterialTheme.typography.bodySmall, color = secondaryText)
                        // The raw status string is shown. Only APPROVED is green; every other
                        // status, PENDING included, is red.
                        Text(item.status, style = MaterialTheme.typography.labelLarge, color = if (item.status == "APPROVED") successGreen else dangerRed, fontWeight = FontWeight.SemiBold)
                        // This looks only at role and status. It shows for every role other
                        // than STUDENT whenever the item awaits approval (PENDING_APPROVAL).
                        if (role != "STUDENT" && item.status == "PENDING_APPROVAL") {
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
