/*
 * Builds a profile screen that summarises one student's growth from the state of a student view
 * model. On entry it restores the session so the signed-in user id becomes available, then asks
 * the student view model to load that user's data whenever the id changes to a positive value.
 * Each recomposition derives a combined score, task completion counts and a classroom total from
 * the current state. These feed a scrolling column of metric cards, a daily progress card and up
 * to ten classroom record cards. GrowthMetric draws each metric card, while LoadingIndicator and
 * ErrorMessage are added at the top of the list while loading or when the state carries an error.
 */
package com.ralvero.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel

import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.brandGreenDeep
import com.ralvero.app.ui.theme.brandGreenSoft
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.viewmodel.AuthViewModel
import com.ralvero.app.viewmodel.StudentViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrowthDetailScreen(
    onBack: () -> Unit,
    authViewModel: AuthViewModel = hiltViewModel(),
    studentViewModel: StudentViewModel = hiltViewModel()
) {
    // Both values are collected as Compose state, so any change to the user id or to the student
    // state recomposes the screen and recomputes the derived numbers below.
    val userId by authViewModel.currentUserId.collectAsState()
    val uiState by studentViewModel.state.collectAsState()

    // This screen's AuthViewModel is its own instance, so the signed-in user id is restored here;
    // until then the id stays at -1 and nothing loads.
    LaunchedEffect(Unit) {
        authViewModel.restoreSession()
    }

    // Keyed on userId, so this effect reruns each time the id changes; ids of zero or below, such
    // as the initial -1, are skipped rather than passed to loadData.
    LaunchedEffect(userId) {
        if (userId > 0L) {
            studentViewModel.loadData(userId)
        }
    }

    // The classroom total can be negative because deltas are summed as they are; the raw sum is
    // shown in its own card, while the combined score clamps it at zero first.
    val classroomScore = uiState.remoteClassroomRecords.sumOf { it.scoreDelta }
    val todayRecorded = uiState.dailyTasks.size
    val todayComplete = uiState.dailyTasks.count { it.completed }
    // Integer percent, guarded so an empty task list gives 0 instead of dividing by zero; for
    // example 2 of 3 completed gives 200 / 3 = 66.
    val todayPercent = if (todayRecorded == 0) 0 else todayComplete * 100 / todayRecorded
    val petScore = uiState.remotePet?.exp ?: 0
    // Pet experience plus ten per classroom point plus twenty per completed task, clamped at zero.
    // Example: exp 50, classroom sum 3 and 2 completed tasks give 50 + 30 + 40 = 120; a classroom
    // sum of -4 contributes 0, giving 90.
    val totalScore = (petScore + classroomScore.coerceAtLeast(0) * 10 + todayComplete * 20).coerceAtLeast(0)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = brandGreen,
                    navigationIconContentColor = cardWhite,
                    titleContentColor = cardWhite
                )
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Loading and error rows are prepended but do not replace the content, so the metrics
            // below still render from whatever the state currently holds.
            if (uiState.isLoading) item { LoadingIndicator() }
            uiState.error?.let { item { ErrorMessage(it) } }

            item {
                // The level argument is null here, so this card shows no level line.
                GrowthMetric("综合成长分", totalScore, null, "课堂积分 x 10 + 任务分 20")
            }
            item {
                // With no pet, the value shows 0 and the level line is omitted, because
                // level is null.
                GrowthMetric("宠物经验", uiState.remotePet?.exp ?: 0, uiState.remotePet?.level, "宠物成长进度")
            }
            item {
                // Counts every task for the day, completed or not; the completed share appears in
                // the progress card.
                GrowthMetric("每日任务", uiState.dailyTasks.size, null, "今日任务总数")
            }
            item {
                GrowthMetric("课堂记录", uiState.remoteClassroomRecords.size, null, "课堂活动次数")
            }
            item {
                GrowthMetric("课堂累计", classroomScore, null, "老师课堂活动记录")
            }
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors(containerColor = cardWhite),
                    border = CardDefaults.outlinedCardBorder()
                ) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("今日进度", fontWeight = FontWeight.Black)
                        Text("$todayComplete/${uiState.dailyTasks.size} 已完成", fontSize = 12.sp)
                        // The indicator takes a fraction, so the whole-number percent is divided
                        // by 100f; 66 becomes 0.66.
                        LinearProgressIndicator(
                            progress = { todayPercent / 100f },
                            modifier = Modifier.fillMaxWidth().height(10.dp),
                            color = brandGreenDeep,
                            trackColor = brandGreenSoft
                        )
                        Text("完成 $todayPercent%", color = androidx.compose.ui.graphics.Color.Gray)
                    }
                }
            }
            item {
                Text("成长记录", fontWeight = FontWeight.Black, fontSize = 16.sp)
            }
            // The empty-list hint is held back while loading, so it only appears once loading has
            // finished with no classroom records.
            if (uiState.remoteClassroomRecords.isEmpty() && !uiState.isLoading) {
                item {
                    Text(
                        text = "老师端添加发言、积极等课堂记录后，这里会自动出现。",
                        color = androidx.compose.ui.graphics.Color.Gray,
                        fontSize = 13.sp
                    )
                }
            }
            // Only the first ten records in the state's order are listed, each as its own list
            // item; the classroom totals above still count every record.
            uiState.remoteClassroomRecords.take(10).forEach { record ->
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        colors = CardDefaults.cardColors(containerColor = cardWhite),
                        border = CardDefaults.outlinedCardBorder()
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(record.sessionTitle, fontWeight = FontWeight.Bold)
                                // The note is appended after " / " only when it has non-blank
                                // text.
                                Text(
                                    "${record.createdAt}${if (record.note.isNullOrBlank()) "" else " / ${record.note}"}",
                                    color = androidx.compose.ui.graphics.Color.Gray,
                                    fontSize = 12.sp
                                )
                            }
                            // Non-negative deltas get an explicit plus sign, so zero shows as +0;
                            // negative values already carry their minus sign from toString. The
                            // two fixed colours separate gains, zero included, from losses.
                            Text(
                                if (record.scoreDelta >= 0) "+${record.scoreDelta}" else record.scoreDelta.toString(),
                                color = if (record.scoreDelta >= 0) Color(0xFF2E8B45) else Color(0xFFD97706),
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }
            item {
                Text(
                    text = "成长等级由课堂表现和每日任务实时更新。",
                    color = androidx.compose.ui.graphics.Color.Gray,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Draws one metric as a card: a star icon, then the title with the optional subtitle and an
 * optional Lv. line beneath it, and the value in large text at the end of the row.
 */
@Composable
private fun GrowthMetric(title: String, value: Int, level: Int?, subtitle: String? = null) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Star, contentDescription = null, tint = brandGreenDeep)
            // The weighted column takes the remaining width, which pushes the value text to the
            // far end of the row.
            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                Text(title, fontWeight = FontWeight.Bold)
                subtitle?.let { Text(it, color = androidx.compose.ui.graphics.Color.Gray, fontSize = 12.sp) }
                level?.let { Text("Lv.$it", color = brandGreenDeep, fontSize = 12.sp) }
            }
            Text("$value", fontWeight = FontWeight.Black, fontSize = 20.sp, color = brandGreenDeep)
        }
    }
}

// A centred spinner row shown above the metrics while the student's data loads.
@Composable
private fun LoadingIndicator() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = brandGreen)
    }
}

/**
 * Shows the state's error text as a single line in the errorRed colour at the top of the list; it
 * offers no retry action.
 */
@Composable
private fun ErrorMessage(message: String) {
    Text(message, color = errorRed, fontSize = 13.sp)
}
