/*
 * Lists the three kinds a MoonGlyphSpec's kind field can hold.
 */
package com.example.sophiaquest.space.ui.lessons

enum class MoonGlyphKind { EMPTY, FULL, PARTIAL }
