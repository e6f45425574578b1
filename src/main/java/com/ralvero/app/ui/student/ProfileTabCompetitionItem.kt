/*
 * Adapts the student's competition list to ExperienceListCard by building one summary line per
 * competition and mapping the card's index-based callbacks back to list entries. Adding and
 * editing both go through editingCompetition, with an empty object meaning a new entry. Deleting
 * only stores the chosen id in pendingCompetitionDelete for another part of the screen to act on.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ralvero.app.data.remote.RemoteCompetitionExperience
import com.ralvero.app.viewmodel.StudentUiState

class ProfileTabCompetitionItem(
    private val state: StudentUiState,
    private val editingCompetition: MutableState<RemoteCompetitionExperience?>,
    private val pendingCompetitionDelete: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Output order matches state.competitions, so card indexes map straight back. For example,
        // name "Math", blank award, level "National", status "Done" gives "Math · National ·
        // Done".
        val details = state.competitions.map { competition ->
            "${competition.competitionName} · ${competition.award.ifBlank { competition.level }} · ${competition.status}"
        }
        val onAdd = remember { { editingCompetition.value = RemoteCompetitionExperience() } }
        // Keyed on state so the index lookups use the current list rather than one captured in an
        // earlier composition.
        val onSelect = remember(state) { { i: Int -> editingCompetition.value = state.competitions[i] } }
        val onDelete = remember(state) { { i: Int -> pendingCompetitionDelete.value = state.competitions[i].id } }
        ExperienceListCard(
            title = "竞赛经历",
            empty = "暂无竞赛记录",
            details = details,
            onAdd = onAdd,
            onEdit = onSelect,
            onDelete = onDelete
        )
    }
}
