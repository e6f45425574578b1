package com.ralvero.app.ui.theme

import androidx.compose.ui.graphics.Color

// The app's palette. Screens import these by name; a name that the screens spell two ways is
// defined here once, and its other spelling (CardWhite ...) in ColorAliases.kt refers to it.

val brandGreen = Color(0xFF2E8B57)
val brandGreenLight = Color(0xFF6FCF97)
val brandGreenDeep = Color(0xFF1B5E3A)
val brandGreenSoft = Color(0xFFD7F0E1)
val brandMintFill = Color(0xFFE8F7EE)
val brandTeal = Color(0xFF14A3A3)
val brandTealLight = Color(0xFFD5F3F3)
val darkGreen = Color(0xFF1E6B43)
val deepGreen = Color(0xFF0F4D2E)
val campusYellow = Color(0xFFF4C430)
val yellowSoft = Color(0xFFFFF6D6)
val accentTerracotta = Color(0xFFC8643B)
val romanticPink = Color(0xFFF48FB1)
val romanticPinkDark = Color(0xFFC2185B)
val softPink = Color(0xFFFCE4EC)
val violetDeep = Color(0xFF5B3A9E)

val cardWhite = Color(0xFFFFFFFF)
val cardSurface = Color(0xFFF7F9F8)
val cardLight = Color(0xFFF2F5F3)
val borderColor = Color(0xFFDDE3DF)

val textPrimary = Color(0xFF1F2933)
val textSecondary = Color(0xFF52606D)
val textTertiary = Color(0xFF7B8794)
val textFaint = Color(0xFFA9B4BE)
val deepInk = textPrimary
val secondaryText = textSecondary

val successGreen = Color(0xFF15803D)
val errorRed = Color(0xFFE11D48)
val dangerRed = errorRed
