/*
 * Draws one row of a single-choice staff picker inside a lazy list and records the choice in
 * selection state owned by the caller. Tapping the row or its radio button stores the candidate's
 * id and narrows the selected class ids to classes of that candidate's school. After a pick, every
 * remaining selected class therefore belongs to the chosen teacher's school.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.app.data.remote.RemoteAssignableClass
import com.ralvero.app.data.remote.RemoteStaffCandidate
import com.ralvero.app.ui.theme.textSecondary

/**
 * The class holds no state of its own. Both MutableState fields are written here and read by
 * whoever passed them in, and those readers recompose on each change.
 */
private class StaffClassCandidateItem(
    private val filteredTeachers: List<RemoteStaffCandidate>,
    private val classes: List<RemoteAssignableClass>,
    private val selectedStaffId: MutableState<String?>,
    private val selectedClassIds: MutableState<Set<String>>,
) {

    /**
     * As an operator extension on LazyItemScope, this is called as instance(index) where both this
     * object and an items-block scope are receivers. The index must lie within filteredTeachers,
     * or the lookup below throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val candidate = filteredTeachers[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Example: with selected classes {c1, c2}, c1 in school A and c2 in school B,
                    // picking a school A teacher leaves {c1}. An id absent from classes is dropped
                    // as well.
                    selectedStaffId.value = candidate.id
                    // Keep only selected classes that belong to the candidate's school
                    selectedClassIds.value =
                        selectedClassIds.value.filterTo(mutableSetOf()) { id ->
                            classes.any { rc ->
                                rc.id == id && rc.schoolId == candidate.schoolId
                            }
                        }
                }
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This repeats the row's click handler so that a tap on the radio itself gives the
            // same selection and pruning. Edits to one block must be copied to the other.
            RadioButton(
                selected = selectedStaffId.value == candidate.id,
                onClick = {
                    selectedStaffId.value = candidate.id
                    selectedClassIds.value =
                        selectedClassIds.value.filterTo(mutableSetOf()) { id ->
                            classes.any { rc ->
                                rc.id == id && rc.schoolId == candidate.schoolId
                            }
                        }
                },
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(candidate.displayName + " · " + roleShortLabel(candidate.role))
                Text(
                    candidate.account + " · " + (candidate.collegeName ?: "未归属学院"),
                    style = MaterialTheme.typography.bodySmall,
                    color = textSecondary,
                )
            }
        }
    }
}
