package com.example.sophiaquest.ui.components

import androidx.compose.ui.graphics.Color

/**
 * One set of colors for drawing a dragon and its egg; spots is a list, so an egg can carry any
 * number of spot colors.
 */
data class DragonPalette(
    val bodyLight  : Color,
    val bodyDark   : Color,
    val headDark   : Color,
    val belly      : Color,
    val wing       : Color,
    val wingEdge   : Color,
    val spike      : Color,
    val spikeEdge  : Color,
    val horn       : Color,
    val accent     : Color,
    val mouth      : Color,
    val snoutArc   : Color,
    val nostril    : Color,
    val eggLight   : Color,
    val eggMid     : Color,
    val eggDark    : Color,
    val eggEdge    : Color,
    val spots      : List<Color>
)
