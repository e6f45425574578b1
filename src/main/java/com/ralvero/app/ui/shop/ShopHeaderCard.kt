/*
 * Renders the shop header as a full-width, large-shaped, outlined card with a CardWhite
 * background. Because the class is itself a composable function of LazyItemScope, an instance can
 * be passed directly as lazy-list item content.
 */
package com.ralvero.app.ui.shop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.ralvero.app.ui.theme.CardWhite
import com.ralvero.app.viewmodel.ShopUiState

internal class ShopHeaderCard(
    private val state: State<ShopUiState>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = CardWhite),
            border = CardDefaults.outlinedCardBorder(),
            content = { ShopHeaderCardBody(state).invoke(this) },
        )
    }
}
