package com.example.sophiaquest.ui.kid.literacy.components

/**
 * A data token that can be used in a blend
 */
data class BlendToken<T>(
    val id: String,
    val data: T
)
