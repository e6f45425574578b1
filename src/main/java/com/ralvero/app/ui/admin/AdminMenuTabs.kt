/*
 * Draws the admin menu as a row of Tab composables. Every entry except the last becomes a tab
 * bound to the caller's selected-index state. The final slot is always a logout tab that calls
 * onLogout instead of changing the selection.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

private data class AdminMenuTabs(
    private val menuItems: List<Pair<String, ImageVector>>,
    private val onLogout: () -> Unit,
    private val selectedMenu: MutableIntState
) {
    /**
     * 渲染管理台菜单标签；最后一个菜单项固定替换为退出标签。
     */
    @Composable
    operator fun invoke() {
        // dropLast(1) skips the final entry, so its label and icon are never shown. With four
        // items, indices 0 to 2 become tabs and logout fills the fourth slot. An empty or one-item
        // list yields only the logout tab.
        menuItems.dropLast(1).forEachIndexed { index, item ->
            Tab(
                selected = selectedMenu.intValue == index,
                onClick = remember(index) {
                    {
                        // remember keyed on index keeps one click lambda per tab across
                        // recompositions. It writes the same index that the selected check
                        // compares against.
                        selectedMenu.intValue = index
                    }
                },
                text = {
                    Text(text = item.first)
                },
                icon = {
                    Icon(
                        imageVector = item.second,
                        contentDescription = item.first
                    )
                }
            )
        }
        // The logout tab never shows as selected, and clicking it leaves selectedMenu unchanged.
        Tab(
            selected = false,
            onClick = onLogout,
            text = { Text(text = "退 出") },
            icon = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Logout,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            }
        )
    }
}
