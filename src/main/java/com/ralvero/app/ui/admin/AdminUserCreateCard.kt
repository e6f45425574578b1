/*
 * Renders an admin card that creates user accounts either one at a time or from pasted
 * comma-separated lines, and hands each batch of JSON account objects to
 * OperationsViewModel.createAdminUsers. Every form value lives in a MutableState owned by the
 * caller, so input survives recomposition, and the card clears those states itself after a
 * submission. The role chips and the batch parser both check against the same roles list, where
 * the first element of each pair is the code sent to the server and the second is the chip label.
 * Both paths attach defaultCollegeId only to COLLEGE_ADMIN accounts, and both buttons stay
 * disabled while state.isLoading is true.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralvero.app.ui.theme.BrandGreen
import com.ralvero.app.ui.theme.TextSecondary
import com.ralvero.app.ui.theme.TextTertiary
import com.ralvero.app.viewmodel.AdminWorkspaceUiState
import com.ralvero.app.viewmodel.OperationsViewModel

import org.json.JSONObject

@Composable
fun ColumnScope.AdminUserCreateCard(
    currentRole: String,
    state: AdminWorkspaceUiState,
    defaultCollegeId: String,
    operationsViewModel: OperationsViewModel,
    roles: List<Pair<String, String>>,
    roleState: MutableState<String>,
    accountState: MutableState<String>,
    displayNameState: MutableState<String>,
    initialPasswordState: MutableState<String>,
    batchTextState: MutableState<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The wording depends only on currentRole being exactly "PLATFORM_ADMIN"; any other value,
        // including an unexpected one, gets the school-admin title.
        Text(
            if (currentRole == "PLATFORM_ADMIN") "超级管理员添加用户" else "学校管理员添加用户",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            if (currentRole == "PLATFORM_ADMIN") {
                "可单独或批量导入学生、教师、学院管理员及学校管理员。创建时无需填写邮箱；邮箱由用户本人登录后自行绑定。"
            } else {
                "仅可导入本校学生、教师和学院管理员；服务端会再次校验学校范围。创建时无需填写邮箱；邮箱由用户本人登录后自行绑定。"
            },
            color = TextSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        Text(
            "新账号默认必须修改初始密码；服务端不接受管理员为账号填入邮箱，避免出现伪造邮箱。",
            color = TextTertiary,
            style = MaterialTheme.typography.bodySmall
        )

        // Single user add
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Selection compares role codes, so if roleState holds a code that is not in roles, no
            // chip appears selected, yet the add button still sends that code.
            roles.forEach { role ->
                FilterChip(
                    selected = roleState.value == role.first,
                    onClick = { roleState.value = role.first },
                    label = { Text(role.second) }
                )
            }
        }
        // Each edit keeps only the first 64 characters, so a longer paste is cut silently; the
        // value is later sent as typed, without trimming.
        OutlinedTextField(
            value = accountState.value,
            onValueChange = { accountState.value = it.take(64) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("登录标识") },
            singleLine = true
        )
        OutlinedTextField(
            value = displayNameState.value,
            onValueChange = { displayNameState.value = it.take(80) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("姓名/显示名称（可选）") },
            singleLine = true
        )
        // The 16-character cap matches the upper bound checked in canCreate, so only the
        // 12-character minimum can keep the button disabled.
        OutlinedTextField(
            value = initialPasswordState.value,
            onValueChange = { initialPasswordState.value = it.take(16) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("初始密码 (12-16个字符)") },
            singleLine = true
        )
        // The display name is optional and is not checked. For example, an 11-character password
        // or an account of only spaces keeps the button disabled.
        val canCreate = accountState.value.isNotBlank() &&
            initialPasswordState.value.length in 12..16 &&
            !state.isLoading
        // After the call returns, the account, name and password fields are cleared, but the
        // selected role is kept for the next entry.
        Button(
            onClick = {
                val accountData = JSONObject()
                    .put("identityNumber", accountState.value)
                    .put("displayName", displayNameState.value)
                    .put("role", roleState.value)
                    .put("password", initialPasswordState.value)
                if (roleState.value == "COLLEGE_ADMIN") {
                    accountData.put("collegeId", defaultCollegeId)
                }
                operationsViewModel.createAdminUsers(listOf(accountData))
                accountState.value = ""
                displayNameState.value = ""
                initialPasswordState.value = ""
            },
            enabled = canCreate,
            colors = ButtonDefaults.buttonColors(containerColor = BrandGreen)
        ) { Text("添加") }

        HorizontalDivider()

        // Batch import
        Text("批量导入", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // The hint lists role codes rather than labels because batch lines are matched against the
        // codes.
        val roleCodes = roles.joinToString(" / ") { it.first }
        Text(
            "每行格式：登录标识,角色,姓名(可选),初始密码。可用角色：$roleCodes。无需填写邮箱。",
            color = TextSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        // The 12000-character cap drops the rest of a longer paste, which can cut the last line in
        // the middle of a field.
        OutlinedTextField(
            value = batchTextState.value,
            onValueChange = { batchTextState.value = it.take(12000) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("批量账号文本") },
            minLines = 4
        )
        // The button is enabled when any line is non-blank, even if no line would pass the
        // parser's checks.
        val canImportBatch = batchTextState.value.lines().any { it.isNotBlank() } && !state.isLoading
        OutlinedButton(
            onClick = {
                val accountsArray = mutableListOf<JSONObject>()
                batchTextState.value.lines().forEach { line ->
                    val parts = line.split(",").map { it.trim() }
                    // The role is uppercased so that lowercase codes still match, and missing
                    // fields fall back to empty strings.
                    val role = parts.getOrNull(1)?.uppercase() ?: ""
                    val displayName = parts.getOrNull(2) ?: ""
                    val password = parts.getOrNull(3) ?: ""
                    // For example, "s001,student,Li,abcdefghijkl" gives four parts and a
                    // 12-character password, so it is accepted if STUDENT is in roles. Fields
                    // after the fourth are ignored, a comma inside the name shifts every later
                    // field, and rejected lines are skipped without any message.
                    if (parts.size >= 4 && parts[0].isNotBlank() && password.length in 12..16) {
                        if (roles.any { it.first == role }) {
                            val obj = JSONObject()
                                .put("identityNumber", parts[0])
                                .put("role", role)
                                .put("displayName", displayName)
                                .put("password", password)
                            if (role == "COLLEGE_ADMIN") {
                                obj.put("collegeId", defaultCollegeId)
                            }
                            accountsArray.add(obj)
                        }
                    }
                }
                if (accountsArray.isNotEmpty()) {
                    operationsViewModel.createAdminUsers(accountsArray)
                    // The text is cleared only when at least one line was sent, so a paste in
                    // which every line is invalid stays for editing. When some lines pass, the
                    // rejected lines are cleared along with the rest.
                    batchTextState.value = ""
                }
            },
            enabled = canImportBatch
        ) { Text("导入") }
    }
}
