package com.ralvero.app.ui.theme

// The capitalised spellings that some screens import, each referring to its colour in Color.kt
// (kept in their own file: on the JVM, brandGreen and BrandGreen would have the same getter name).

val BrandGreen = brandGreen
val BrandGreenVeryLight = brandMintFill
val CardWhite = cardWhite
val TextPrimary = textPrimary
val TextSecondary = textSecondary
val TextTertiary = textTertiary
val SuccessGreen = successGreen
val ErrorRed = errorRed
val GrayDark = textSecondary
val GrayMedium = textTertiary
