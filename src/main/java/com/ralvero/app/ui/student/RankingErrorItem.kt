/*
 * Shows a ranking error message as small body text coloured errorRed inside a lazy list item, with
 * the message used exactly as given.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ralvero.app.ui.theme.errorRed

@Composable
internal fun LazyItemScope.RankingErrorItem(message: String) {
    Text(
        text = message,
        color = errorRed,
        style = MaterialTheme.typography.bodySmall,
    )
}
