/*
 * Renders an admin member search panel from shared state: a text field holding the query, a row of
 * role filter chips and a list of matched members. The query, the searched flag and the selected
 * role live in MutableState objects passed in by the caller. Both the card and each chip write to
 * those same values, and Compose redraws when they change. Searches go to
 * OperationsViewModel.searchAdminUsers with the query and a role key. The card then reads results,
 * message, error and loading status from the AdminWorkspaceUiState it was given, and the results
 * block stays hidden until the search button has been pressed once.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ralvero.app.ui.theme.brandGreen
import com.ralvero.app.ui.theme.errorRed
import com.ralvero.app.ui.theme.successGreen
import com.ralvero.app.ui.theme.textSecondary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

// Card body of the admin member search: query field, role filter chips and results.
class AdminUserSearchCard(
    private val roleOptions: List<Pair<String, String>>,
    private val operationsViewModel: OperationsViewModel,
    private val state: AdminWorkspaceUiState,
    private val query: MutableState<String>,
    private val searched: MutableState<Boolean>,
    private val selectedRole: MutableState<String>
) {
    /**
     * Calling the instance like a function composes the card; the cardScope argument is not read,
     * and all layout happens in the inner Column.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("查找成员", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                "按姓名或登录标识搜索；登录标识在结果中始终脱敏显示。搜索范围以服务端权限为准。",
                color = textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it.take(80) },
                    modifier = Modifier.weight(1f),
                    label = { QueryFieldLabel() },
                    singleLine = true
                )
                // The query must have at least two characters after trimming and no request may be
                // loading; "  a " trims to "a" and keeps the button disabled, while the untrimmed
                // text is what gets sent.
                val canSearch = query.value.trim().length >= 2 && !state.isLoading
                // Setting searched before the call makes the results heading appear at once, and
                // until the response fills state.users that section shows the empty line.
                Button(
                    onClick = {
                        searched.value = true
                        operationsViewModel.searchAdminUsers(query.value, selectedRole.value)
                    },
                    enabled = canSearch,
                    colors = ButtonDefaults.buttonColors(containerColor = brandGreen)
                ) { SearchButtonLabel() }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips are built by index, and each one looks up its own pair from roleOptions.
                items(roleOptions.size) {
                    AdminUserSearchRoleChip(
                        roleOptions = roleOptions,
                        operationsViewModel = operationsViewModel,
                        selectedRole = selectedRole,
                        query = query,
                        index = it
                    )
                }
            }
            // Message and error are read independently, so both lines can show together.
            state.message?.let { Text(it, color = successGreen, style = MaterialTheme.typography.bodySmall) }
            state.error?.let { Text(it, color = errorRed, style = MaterialTheme.typography.bodySmall) }

            // Only the button sets this flag, so a role chip can start a search without revealing
            // this block.
            if (searched.value) {
                Text("搜索结果", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                if (state.users.isEmpty()) {
                    EmptyAdminLine("未找到匹配的成员")
                } else {
                    // At most the first 50 members are drawn, so 120 results show 50 rows.
                    state.users.take(50).forEach { user ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Person, contentDescription = null, tint = brandGreen)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(user.displayName, fontWeight = FontWeight.SemiBold)
                                // Optional college and class names are appended only when
                                // non-null; role "A", status "B", no college and class "C" gives
                                // "A · B · C".
                                Text(
                                    "${user.role} · ${user.status}" +
                                        user.collegeName?.let { " · $it" }.orEmpty() +
                                        user.className?.let { " · $it" }.orEmpty(),
                                    color = textSecondary,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            AssistChip(onClick = { }, label = { MemberChipLabel() })
                        }
                    }
                }
            }
        }
    }
}

/**
 * One role filter chip; picking a role runs the search again when the query is long enough.
 */
@Composable
private fun AdminUserSearchRoleChip(
    roleOptions: List<Pair<String, String>>,
    operationsViewModel: OperationsViewModel,
    selectedRole: MutableState<String>,
    query: MutableState<String>,
    index: Int
) {
    // The pair's first value is the role key that is stored and sent to the search, and the second
    // is the chip's text; index must lie within roleOptions.
    val option = roleOptions[index]
    FilterChip(
        selected = selectedRole.value == option.first,
        onClick = {
            selectedRole.value = option.first
            if (query.value.trim().length >= 2) {
                operationsViewModel.searchAdminUsers(query.value, option.first)
            }
        },
        label = { Text(option.second) }
    )
}

@Composable
private fun QueryFieldLabel() {
    Text("姓名或登录标识")
}

@Composable
private fun SearchButtonLabel() {
    Text("搜索")
}

/**
 * Text of the chip that closes every result row.
 */
@Composable
private fun MemberChipLabel() {
    Text("成员")
}
