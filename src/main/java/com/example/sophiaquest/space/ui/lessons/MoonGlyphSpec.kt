package com.example.sophiaquest.space.ui.lessons

// How a moon glyph is drawn: its kind, the half-width of the terminator and
// whether the lit part is a crescent.
data class MoonGlyphSpec(
    val kind: MoonGlyphKind,
    val terminatorHalfWidth: Float,
    val crescent: Boolean,
)
