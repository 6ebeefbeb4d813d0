/*
 * Declares the app's palette as top-level Compose Color constants, each built from a 32-bit ARGB
 * literal whose high byte is alpha. Theme.kt builds its light, dark and calm schemes from a subset
 * of them.
 */
package com.example.sophiaquest.theme

import androidx.compose.ui.graphics.Color

// Base colors
val DragonGreen      = Color(0xFFC2EABA)
val SkyBlue          = Color(0xFFBBE5FD)
val ButterYellow     = Color(0xFFFFF1C2)
val CoralPink        = Color(0xFFFFC6C8)
val LilacPurple      = Color(0xFFDDD2FC)
val CardBackground   = Color.White
val TextCharcoal     = Color(0xFF2E2A28)

// Brand panel colors
val BrandPrimary     = Color(0xFF2E6B3F)
val BrandSecondary   = Color(0xFF1B5A7D)
val BrandTertiary    = Color(0xFF8C5300)
val CreamBackground  = Color(0xFFFBF9F6)  // warm cream

// Calm Mode palette
val SoftMutedGreen      = Color(0xFFA5C5A1)
val SoftMutedBlue       = Color(0xFF9EBDCF)
val SoftMutedBackground = Color(0xFFF4F3F0)

// Additional tokens
val DarkCharcoalBg   = Color(0xFF1E1C1A)
val DarkSurface      = Color(0xFF2B2826)
val TextLight        = Color(0xFFF4F3F0)
val TextMuted        = Color(0xFF76706B)

// Space-themed
val StarGold         = Color(0xFFFFD54F)
val IceBlue          = Color(0xFF81D4FA)
val SpaceSurface     = Color(0xFF1E2638)
val MarsRed          = Color(0xFFE57373)
val VenusCream       = Color(0xFFFFF59D)
val CometTeal        = Color(0xFF4DB6AC)
val MoonGray         = Color(0xFFB0BEC5)
val MoonLitFace      = Color(0xFFFFF9C4)

// Sun
val SunCore          = Color(0xFFFFF59D)
val SunGlow          = Color(0xFFFFD54F)

// Earth
val EarthBlue        = Color(0xFF4FC3F7)
/**
 * The alpha byte 0x66 (102 of 255, about 40% opaque) lets these tints show what is drawn beneath
 * them, unlike the fully opaque 0xFF colors.
 */
val TooHotTint       = Color(0x66E57373)
val TooColdTint      = Color(0x6681D4FA)
val EarthLand        = Color(0xFF81C784)

// Mercury
val MercuryTan       = Color(0xFFBCAAA4)

// Rocket and nebula
val RocketCoral      = Color(0xFFFF8A65)
val NebulaPurple     = Color(0xFF6A1B9A)
