package com.ralvero.app.ui.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.data.remote.RemoteAppearanceCandidate
import com.ralvero.app.data.remote.RemoteRankingEntry
import com.ralvero.app.ui.pet.AnimatedPetStage
import com.ralvero.app.ui.pet.PetMotionMode
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.brandMintFill
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.textPrimary
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.ui.theme.textTertiary
import com.ralvero.app.viewmodel.StudentUiState
import com.ralvero.app.viewmodel.StudentViewModel

private val rankingScopes = listOf("CLASS" to "班级", "COLLEGE" to "学院", "SCHOOL" to "全校")
private val rankingMetrics = listOf("COMPOSITE" to "综合", "PET_LEVEL" to "萌伴等级", "PET_EXP" to "萌伴经验", "PET_HEALTH" to "萌伴健康")

/**
 * Ranking tab: the student snapshot by scope and metric, the season leaderboard, the teacher list
 * and the appearance contest.
 */
@Composable
internal fun RankingTabContent(
    state: StudentUiState,
    paddingValues: PaddingValues,
    viewModel: StudentViewModel
) {
    val ranking = state.studentRanking
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(paddingValues).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item { Box(Modifier.padding(top = 12.dp)) { SectionTitle("学生排行榜") } }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                rankingScopes.forEach { (scope, label) ->
                    item {
                        FilterChip(
                            selected = ranking.scope == scope,
                            onClick = { viewModel.loadStudentRanking(scope, ranking.metric) },
                            label = { Text(label) },
                            enabled = !state.rankingBusy
                        )
                    }
                }
            }
        }
        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                rankingMetrics.forEach { (metric, label) ->
                    item {
                        FilterChip(
                            selected = ranking.metric == metric,
                            onClick = { viewModel.loadStudentRanking(ranking.scope, metric) },
                            label = { Text(label) },
                            enabled = !state.rankingBusy
                        )
                    }
                }
            }
        }
        if (state.rankingBusy) item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = brandGreen) }
        state.rankingMessage?.let { item { RankingErrorItem(it) } }
        if (ranking.available) {
            item { RankingSnapshotItem(ranking) }
            ranking.entries.forEach { entry -> item { RankingEntryItem(entry, ranking) } }
        } else {
            item { RankingErrorItem(rankingReasonText(ranking.reason ?: "排行榜暂未生成")) }
        }

        state.rankSeason.current?.let { season -> item { RankingSeasonTitleItem(state, season) } }
        if (state.rankSeasonLeaderboard.available) {
            state.rankSeasonLeaderboard.entries.forEach { entry -> item { RankingLeaderboardEntryItem(entry) } }
            item { RankingTotalItem(state) }
        } else {
            item { RankingErrorItem(rankingReasonText(state.rankSeasonLeaderboard.reason ?: state.rankSeason.reason ?: "段位赛季暂未开始")) }
        }

        if (state.remoteTeacherRankings.isNotEmpty()) {
            item { SectionTitle("教师排行榜") }
            state.remoteTeacherRankings.forEach { entry -> item { RankingEntryNoDetailItem(entry) } }
        }

        item { SectionTitle("萌伴外观赛") }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (state.appearanceRanking.fairnessNotice.isNotBlank()) {
                    Text(state.appearanceRanking.fairnessNotice, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                state.appearanceMessage?.let { Text(it, color = brandGreen, style = MaterialTheme.typography.bodySmall) }
                OutlinedButton(
                    onClick = { viewModel.setAppearanceParticipation(!state.appearanceRanking.participating) },
                    enabled = !state.appearanceBusy
                ) { Text(if (state.appearanceRanking.participating) "退出外观赛" else "报名参赛") }
            }
        }
        if (state.appearanceRanking.candidates.isEmpty()) {
            item { Text("暂无参赛萌伴", color = textTertiary, style = MaterialTheme.typography.bodySmall) }
        }
        state.appearanceRanking.candidates.forEach { candidate ->
            item { RankingCardItem(candidate, state, viewModel) }
        }
        item { Box(Modifier.padding(bottom = 24.dp)) }
    }
}

@Composable
internal fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = textPrimary)
}

/**
 * One ranking line; the student's own row is tinted.
 */
@Composable
internal fun RankingRow(
    rank: Int,
    name: String,
    score: Int,
    me: Boolean,
    caption: String? = null,
    valueLabel: String? = null
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (me) brandMintFill else cardWhite),
        border = CardDefaults.outlinedCardBorder()
    ) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("#$rank", fontWeight = FontWeight.Bold, color = if (rank <= 3) brandGreen else textSecondary, modifier = Modifier.width(44.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(if (me) "$name（我）" else name, fontWeight = if (me) FontWeight.Bold else FontWeight.Normal)
                caption?.let { Text(it, color = textTertiary, style = MaterialTheme.typography.labelSmall) }
            }
            Text(valueLabel ?: score.toString(), color = brandGreen, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * The value the chosen metric ranks by, with its unit.
 */
internal fun rankingValue(metric: String, entry: RemoteRankingEntry): String = when (metric) {
    "PET_LEVEL" -> "萌伴 Lv.${entry.petLevel}"
    "PET_EXP" -> "萌伴经验 ${entry.petExp}"
    "PET_HEALTH" -> "萌伴健康 ${entry.petHealth}"
    else -> "综合 ${entry.score} 分"
}

internal fun rankingShortValue(metric: String, entry: RemoteRankingEntry): String = when (metric) {
    "PET_LEVEL" -> "Lv.${entry.petLevel}"
    "PET_EXP" -> "${entry.petExp}"
    "PET_HEALTH" -> "${entry.petHealth}"
    else -> "${entry.score} 分"
}

/**
 * The server's reasons for a ranking or standing that is not available, in words; any other text
 * is shown as sent.
 */
internal fun rankingReasonText(reason: String): String = when (reason) {
    "NOT_ENOUGH_PARTICIPANTS" -> "参与人数不足，暂不生成排行榜"
    "SEASON_STANDING_NOT_READY" -> "本赛季段位尚未生成"
    "SEASON_NOT_STARTED" -> "段位赛季暂未开始"
    else -> reason
}

/**
 * Tier codes by their ladder names; an unknown code is shown as sent.
 */
internal fun rankTierName(tier: String): String = when (tier.uppercase()) {
    "SPROUT" -> "萌芽"
    "BRONZE" -> "青铜"
    "SILVER" -> "白银"
    "GOLD" -> "黄金"
    "PLATINUM" -> "铂金"
    "DIAMOND" -> "钻石"
    else -> tier
}

/**
 * Divisions in Roman numerals, as in "校园新星 I".
 */
internal fun rankDivision(division: Int): String = when (division) {
    1 -> "I"
    2 -> "II"
    3 -> "III"
    4 -> "IV"
    5 -> "V"
    else -> division.toString()
}

/**
 * One appearance-contest candidate: its outfit on a small stage, the counts and the vote button.
 */
@Composable
internal fun ColumnScope.RankingCardContent(
    candidate: RemoteAppearanceCandidate,
    state: StudentUiState,
    viewModel: StudentViewModel
) {
    AnimatedPetStage(
        speciesCode = candidate.speciesCode,
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        height = 180.dp,
        equipped = candidate.equippedItems,
        mode = PetMotionMode.LIGHT,
        clickable = false
    )
    Row(modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("${candidate.displayName} · ${candidate.speciesName}", fontWeight = FontWeight.Bold)
            Text("票数 ${candidate.voteCount} · 曝光 ${candidate.exposureCount}", color = textSecondary, style = MaterialTheme.typography.labelSmall)
        }
        Button(onClick = { viewModel.voteAppearance(candidate.entryId) }, enabled = !state.appearanceBusy) { Text("投票") }
    }
}
