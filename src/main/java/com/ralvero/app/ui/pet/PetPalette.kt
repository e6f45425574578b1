/*
 * Groups six Compose colours into one value with structural equality.
 */
package com.ralvero.app.ui.pet

import androidx.compose.ui.graphics.Color

data class PetPalette(
    val body: Color, val belly: Color, val ear: Color, val eye: Color, val cheek: Color, val accent: Color
)
