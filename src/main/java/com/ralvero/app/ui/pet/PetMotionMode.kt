/*
 * Three motion settings, ordered by ordinal as STANDARD, LIGHT, OFF.
 */
package com.ralvero.app.ui.pet

enum class PetMotionMode { STANDARD, LIGHT, OFF }
