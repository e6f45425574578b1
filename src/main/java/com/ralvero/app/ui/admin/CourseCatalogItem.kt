/*
 * Returns a lazy-list item body that lists the catalog's courses through CatalogListContent, with
 * a fixed title and description.
 */
package com.ralvero.app.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ralvero.app.viewmodel.AdminWorkspaceUiState

/**
 * The item only reads state and has no view model to call, and a null catalog yields an empty item
 * list.
 */
internal fun CourseCatalogItem(
    state: State<AdminWorkspaceUiState>
): @Composable LazyItemScope.() -> Unit = {
    CatalogListContent(
        title = "课程管理",
        description = "展示课程目录、所属学院和学期；课堂记录与评价由教师端发起。",
        items = state.value.catalog?.courses.orEmpty()
    )
}
