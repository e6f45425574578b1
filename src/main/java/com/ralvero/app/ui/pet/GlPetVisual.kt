/*
 * Describes how one pet is drawn, using five float arrays plus shape options with defaults.
 */
package com.ralvero.app.ui.pet

/**
 * The generated equals and hashCode compare the FloatArray fields by reference, not by contents.
 */
internal data class GlPetVisual(
    val body: FloatArray, val belly: FloatArray, val accent: FloatArray, val eye: FloatArray, val cheek: FloatArray,
    val ear: String = "round", val tail: String = "short", val horns: Boolean = false, val wings: Boolean = false,
    val stripes: Boolean = false, val shell: Boolean = false, val dragon: Boolean = false, val xuanwu: Boolean = false,
    val snout: Boolean = false, val beak: Boolean = false
)
