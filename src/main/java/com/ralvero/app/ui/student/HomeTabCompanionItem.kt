/*
 * Shows the companion card, or a button to bring it back once it is hidden, using two flags the
 * caller holds.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralvero.app.viewmodel.StudentUiState

@Composable
internal fun LazyItemScope.HomeTabCompanionItem(
    state: StudentUiState,
    companionVisible: MutableState<Boolean>,
    companionExpanded: MutableState<Boolean>
) {
    if (companionVisible.value) {
        // Hiding clears only the visible flag and leaves expansion alone, so a restored card keeps
        // its earlier expanded state.
        PetCard(
            state = state,
            expanded = companionExpanded.value,
            onToggleExpand = { companionExpanded.value = !companionExpanded.value },
            onHide = { companionVisible.value = false }
        )
    } else {
        TextButton(onClick = { companionVisible.value = true }) {
            Text("邀请桌面小伙伴回来")
        }
    }
}
