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
) {
    // dragonPalette() names the colours by body part and shade; each one fills the field that
    // drawMascot paints with it (the trail colours become the egg spots). trail comes first so
    // that this constructor's signature differs from the primary one.
    constructor(
        trail: List<Color>, bodyDark: Color, bodyMid: Color, bodyLight: Color, bellyDark: Color,
        bellyLight: Color, wingOuterDark: Color, wingInnerLight: Color, wingMembrane: Color,
        wingMembraneHi: Color, wingMembraneEdge: Color, hornDark: Color, hornLight: Color,
        legDark: Color, legLight: Color, toeLight: Color, eye: Color, mouth: Color,
    ) : this(
        bodyLight = bodyLight, bodyDark = bodyDark, headDark = bodyMid, belly = bellyDark,
        wing = wingMembrane, wingEdge = wingMembraneEdge, spike = wingOuterDark, spikeEdge = legDark,
        horn = hornLight, accent = wingInnerLight, mouth = mouth, snoutArc = bellyLight,
        nostril = hornDark, eggLight = legLight, eggMid = toeLight, eggDark = eye,
        eggEdge = wingMembraneHi, spots = trail,
    )
}
