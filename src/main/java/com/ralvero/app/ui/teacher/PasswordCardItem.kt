/*
 * Wraps the password-change section in a full-width, outlined card with a white background.
 * PasswordCardContent draws the section inside the card, and this class only supplies the
 * container.
 */
package com.ralvero.app.ui.teacher

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.ralvero.app.ui.theme.CardWhite
import com.ralvero.app.viewmodel.PasswordChangeUiState

// 个人页中的修改密码卡片
internal class PasswordCardItem(
	private val passwordState: State<PasswordChangeUiState>,
	private val showPasswordDialog: MutableState<Boolean>
) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		Card(
			shape = MaterialTheme.shapes.medium,
			colors = CardDefaults.cardColors(containerColor = CardWhite),
			border = CardDefaults.outlinedCardBorder(),
			modifier = Modifier.fillMaxWidth()
		) {
			// Both holders are passed as state objects, not as values read here. The content
			// therefore reads them itself, and any write to showPasswordDialog reaches whoever
			// created this item.
			PasswordCardContent(
				passwordState = passwordState,
				showPasswordDialog = showPasswordDialog,
			)
		}
	}
}
