/*
 * Immutable coin record: start point, target jar, and an optional split jar that defaults to null.
 */
package com.example.sophiaquest.ui.kid

data class CoinAnimState(
    val id: Int,
    val initialX: Float,
    val initialY: Float,
    val targetJar: String,
    val splitTargetJar: String? = null
)
