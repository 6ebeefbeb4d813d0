package com.example.sophiaquest.space.theme

import androidx.compose.ui.graphics.Color

// ── Space palette ──────────────────────────────────────────────
val SpaceNight          = Color(0xFF0B1026)  // deep-space background
/**
 * Each value is 0xAARRGGBB, and the leading FF makes every color fully opaque.
 */
val SpaceSurface        = Color(0xFF141B3C)  // cards, dialogs
val SpaceSurfaceHigh    = Color(0xFF1C2450)  // raised surfaces, inputs
val SpaceLine           = Color(0xFF283163)  // dividers, strokes

/**
 * The accent colors are light enough to carry SpaceNight as their content color in the scheme.
 */
val StarGold            = Color(0xFFFFD27D)  // primary — bright stars
val IceBlue             = Color(0xFF7FD4FF)  // secondary — moon / glow
val NebulaPurple        = Color(0xFFC792F5)  // tertiary — nebula clouds
val CometTeal           = Color(0xFF6FE3C1)  // accent — comets, trails
val RocketCoral         = Color(0xFFFF8A80)  // error
val MeadowGreen         = Color(0xFF7DE8A8)
val MoonInk             = Color(0xFFEAEEFF)  // primary text
val MutedInk            = Color(0xFF9AA3CC)  // secondary text

// ── Planet palettes ────────────────────────────────────────────
val SunCore             = Color(0xFFFFE08A)
val SunGlow             = Color(0xFFFFB347)
val EarthBlue           = Color(0xFF4FA8E8)
val EarthLand           = Color(0xFF6FCF7C)
val MoonGray            = Color(0xFFCDD2E0)
val MoonLitFace         = Color(0xFFF6F1DC)

// ── Per-planet accent tints ────────────────────────────────────
val MercuryTan       = Color(0xFFC9A98F)
val VenusCream       = Color(0xFFEED9A4)
val MarsRed          = Color(0xFFE07A5F)
val JupiterPeach     = Color(0xFFE8B98A)
val SaturnGold       = Color(0xFFE6CB8F)

// ── Too-hot / too-cold tints ───────────────────────────────────
val TooHotTint          = Color(0xFFFF7043)
val TooColdTint         = Color(0xFF64B5F6)
