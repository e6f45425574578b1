package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.ralvero.app.data.remote.RemoteAdminRankSeason
import com.ralvero.app.data.remote.RemoteStaffClassAssignment
import com.ralvero.app.ui.theme.cardWhite
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

/**
 * Opens the class editor for staff member s, preselecting every class already assigned to that
 * member.
 */
private fun counselorManagementContentOpenEditor(
    list: List<RemoteStaffClassAssignment>,
    state: MutableState<String>,
    state1: MutableState<Set<String>>,
    s: String
) {
    val matched = list.filter { it.staffUserId == s }
    // Repeated assignments to the same class collapse into one entry. A member with no assignments
    // opens with an empty selection.
    val set: Set<String> = matched.map { it.classId }.toSet()
    state.value = s
    state1.value = set
}

@Composable
private fun RankSeasonManagementContent(state: AdminWorkspaceUiState, s: String, model: OperationsViewModel) {
    // Only platform and school admins may create and advance seasons
    val z = s == "PLATFORM_ADMIN" || s == "SCHOOL_ADMIN"
    // The create-form fields survive configuration changes because they use rememberSaveable.
    val state1 = rememberSaveable { mutableStateOf("") }
    val state2 = rememberSaveable { mutableStateOf("") }
    val state3 = rememberSaveable { mutableStateOf("") }
    val state4 = rememberSaveable { mutableStateOf("") }
    val state5 = rememberSaveable { mutableStateOf("") }
    val state6 = rememberSaveable { mutableStateOf("") }
    val state7 = rememberSaveable { mutableStateOf("") }
    // This is held with remember rather than rememberSaveable, so an open edit dialog is not
    // restored after recreation, while the text fields are.
    val state8 = remember { mutableStateOf<Pair<RemoteAdminRankSeason, String>?>(null) }
    val state9 = rememberSaveable { mutableStateOf("") }
    val state10 = rememberSaveable { mutableStateOf("") }
    val state11 = rememberSaveable { mutableStateOf("") }

    // A non-null pair shows the edit dialog, and setting state8 back to null closes it.
    val pair = rankSeasonPair(state8)
    if (pair != null) {
        val season = pair.first
        val s1 = pair.second
        AlertDialog(
            onDismissRequest = {
                if (!state.isLoading) {
                    // Back presses and outside taps are ignored while a request is running, so the
                    // dialog stays open until it finishes.
                    state8.value = null
                }
            },
            confirmButton = {
                RankSeasonEditConfirm(state, s1, season, model, state9, state10, state8)
            },
            dismissButton = {
                RankSeasonEditDismiss(state, state9, state10, state8)
            },
            title = {
                RankSeasonEditTitle(s1)
            },
            text = {
                RankSeasonEditText(season, state9, s1, state10)
            }
        )
    }

    SectionTitle("\u5b66\u671f\u8d5b\u5b63\u4e0e\u6bb5\u4f4d")
    Text(
        text = "\u4e00\u4e2a\u6b63\u5f0f\u5b66\u671f\u5bf9\u5e94\u4e00\u4e2a\u72ec\u7acb\u8d5b\u5b63\u3002\u5b66\u751f\u79ef\u5206\u3001\u664b\u964d\u7ea7\u3001\u5386\u53f2\u6700\u9ad8\u6bb5\u4f4d\u3001\u8f6f\u91cd\u7f6e\u4e0e\u6700\u7ec8\u6392\u540d\u5168\u90e8\u7531\u670d\u52a1\u7aef\u8ba1\u7b97\u3002",
        color = textSecondary,
        style = MaterialTheme.typography.bodyMedium
    )

    if (z) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = cardWhite),
            border = CardDefaults.outlinedCardBorder()
        ) {
            RankSeasonCreateContent(state1, state2, state3, state4, state5, state6, state7, state, state11, model)
        }
    }

    // With no seasons, a placeholder line is shown instead of any cards.
    if (state.rankSeasons.isEmpty()) {
        EmptyAdminLine("\u5c1a\u672a\u521b\u5efa\u6b63\u5f0f\u5b66\u671f\u8d5b\u5b63")
    } else {
        for (season in state.rankSeasons) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = CardDefaults.cardColors(containerColor = cardWhite),
                border = CardDefaults.outlinedCardBorder()
            ) {
                // Each card gets the same permission flag that gates the create form.
                RankSeasonItemContent(season, z, state, state8)
            }
        }
    }

    // The message and the error are read separately, so both can show at once.
    val message = state.message
    if (message != null) {
        Text(
            text = message,
            color = successGreen,
            style = MaterialTheme.typography.bodySmall
        )
    }

    val error = state.error
    if (error != null) {
        Text(
            text = error,
            color = errorRed,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

private fun rankSeasonReadText56(state: MutableState<String>): String {
    return state.value
}

private fun rankSeasonReadText60(state: MutableState<String>): String {
    return state.value
}

private fun rankSeasonReadText64(state: MutableState<String>): String {
    return state.value
}

private fun rankSeasonReadText68(state: MutableState<String>): String {
    return state.value
}

private fun rankSeasonReadText72(state: MutableState<String>): String {
    return state.value
}

private fun rankSeasonReadText76(state: MutableState<String>): String {
    return state.value
}

private fun rankSeasonReadText80(state: MutableState<String>): String {
    return state.value
}

private fun rankSeasonPair(state: MutableState<Pair<RemoteAdminRankSeason, String>?>): Pair<RemoteAdminRankSeason, String>? {
    return state.value
}

private fun rankSeasonReadText87(state: MutableState<String>): String {
    return state.value
}

private fun rankSeasonReadText91(state: MutableState<String>): String {
    return state.value
}

private fun rankSeasonReadText95(state: MutableState<String>): String {
    return state.value
}

// Maps a season status to the action that advances it to the next stage
private fun rankSeasonNextAction(status: String): String? {
    // Stages run NOT_STARTED, PLACEMENT, ACTIVE, LOCKING, SETTLING, PUBLIC_REVIEW, ENDED, then
    // ARCHIVE. Any other status, including unknown ones, gets null, so no advance action is
    // offered.
    return when (status) {
        "SETTLING" -> "START_REVIEW"
        "PUBLIC_REVIEW" -> "END"
        "NOT_STARTED" -> "START_PLACEMENT"
        "ENDED" -> "ARCHIVE"
        "PLACEMENT" -> "START_ACTIVE"
        "LOCKING" -> "SETTLE"
        "ACTIVE" -> "START_LOCKING"
        else -> null
    }
}
