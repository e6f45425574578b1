/*
 * Shows a full-width outlined card that opens account deletion by setting a shared MutableState
 * flag to true when tapped. The flag belongs to whoever builds this item. This class only ever
 * writes true and never clears it.
 */
package com.ralvero.app.ui.student

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.ralvero.app.ui.theme.CardWhite

/**
 * Lazy list item with a clickable card that opens the account deletion dialog.
 */
class ProfileTabDeletionCardItem(
    private val showDeletionDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The click is on the card's modifier, so a tap anywhere on the card, including the
        // DeletionCardContent area, sets the flag.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showDeletionDialog.value = true },
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(containerColor = CardWhite),
            border = CardDefaults.outlinedCardBorder()
        ) { DeletionCardContent().invoke(this) }
    }
}
