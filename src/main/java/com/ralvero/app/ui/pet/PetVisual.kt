/*
 * Pairs a PetPalette with shape options; ear and tail default to "round" and "short", and every
 * flag defaults to false.
 */
package com.ralvero.app.ui.pet

internal data class PetVisual(
    val palette: PetPalette, val ear: String = "round", val tail: String = "short", val horns: Boolean = false,
    val wings: Boolean = false, val stripes: Boolean = false, val shell: Boolean = false,
    val dragon: Boolean = false, val xuanwu: Boolean = false
)
