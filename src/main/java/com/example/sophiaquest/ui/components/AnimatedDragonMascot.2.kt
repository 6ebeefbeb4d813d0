package com.example.sophiaquest.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Picks the colour palette for the element named in [dragonType]; the first matching keyword wins. */
fun dragonPalette(dragonType: String): DragonPalette = when {
    // Branch order matters because the checks are substring matches: a type containing both "fire"
    // and "water" gets the fire palette, and any type containing "air" matches the wind branch
    // even without "wind". Matching ignores case through lowercase(); an empty or unmatched type
    // falls through to the default palette.
    dragonType.lowercase().contains("fire") -> DragonPalette(
        bodyDark = Color(0xFFFF8A65),
        bodyMid = Color(0xFFE64A19),
        bodyLight = Color(0xFFBF360C),
        bellyDark = Color(0xFFFFE0B2),
        bellyLight = Color(0xFFFFAB91),
        wingOuterDark = Color(0xFFD84315),
        wingInnerLight = Color(0xFFFFD54F),
        wingMembrane = Color(0xFFF57F17),
        wingMembraneHi = Color(0xFFFFE082),
        wingMembraneEdge = Color(0xFFFF7043),
        hornDark = Color(0xFF5D1A0A),
        hornLight = Color(0xFFE0A38A),
        legDark = Color(0xFF8D2A0A),
        legLight = Color(0xFFFFE0B2),
        toeLight = Color(0xFFFFAB91),
        eye = Color(0xFFE64A19),
        mouth = Color(0xFFBF360C),
        trail = listOf(Color(0xFFFFD54F), Color(0xFFFF7043), Color(0xFFFFCCBC)),
    )

    dragonType.lowercase().contains("water") -> DragonPalette(
        bodyDark = Color(0xFF4FC3F7),
        bodyMid = Color(0xFF0288D1),
        bodyLight = Color(0xFF01579B),
        bellyDark = Color(0xFFB3E5FC),
        bellyLight = Color(0xFF81D4FA),
        wingOuterDark = Color(0xFF0277BD),
        wingInnerLight = Color(0xFF4DD0E1),
        wingMembrane = Color(0xFF00838F),
        wingMembraneHi = Color(0xFFB3E5FC),
        wingMembraneEdge = Color(0xFF4DD0E1),
        hornDark = Color(0xFF01416B),
        hornLight = Color(0xFFA7C8DA),
        legDark = Color(0xFF014A7B),
        legLight = Color(0xFFE1F5FE),
        toeLight = Color(0xFF81D4FA),
        eye = Color(0xFF0288D1),
        mouth = Color(0xFF01579B),
        trail = listOf(Color(0xFF4DD0E1), Color(0xFF0288D1), Color(0xFFB3E5FC)),
    )

    // The "air" check is a plain substring test, so any type name containing those three letters
    // lands here unless an earlier branch already matched.
    dragonType.lowercase().contains("wind") || dragonType.lowercase().contains("air") -> DragonPalette(
        bodyDark = Color(0xFF80DEEA),
        bodyMid = Color(0xFF00ACC1),
        bodyLight = Color(0xFF00838F),
        bellyDark = Color(0xFFE0F7FA),
        bellyLight = Color(0xFFB2EBF2),
        wingOuterDark = Color(0xFF0097A7),
        wingInnerLight = Color(0xFFB2DFDB),
        wingMembrane = Color(0xFF00796B),
        wingMembraneHi = Color(0xFFE0F7FA),
        wingMembraneEdge = Color(0xFF4DD0E1),
        hornDark = Color(0xFF004D52),
        hornLight = Color(0xFFA7D8DA),
        legDark = Color(0xFF00606B),
        legLight = Color(0xFFE0F7FA),
        toeLight = Color(0xFF80DEEA),
        eye = Color(0xFF00ACC1),
        mouth = Color(0xFF00838F),
        trail = listOf(Color(0xFFB2DFDB), Color(0xFF80DEEA), Color(0xFFE0F7FA)),
    )

    // Because "light" is tested before "shadow", "galaxy" and "nature", a name containing "light"
    // together with one of those later keywords takes this palette.
    dragonType.lowercase().contains("light") -> DragonPalette(
        bodyDark = Color(0xFFFFE082),
        bodyMid = Color(0xFFFFA000),
        bodyLight = Color(0xFFFF8F00),
        bellyDark = Color(0xFFFFF8E1),
        bellyLight = Color(0xFFFFECB3),
        wingOuterDark = Color(0xFFFF8F00),
        wingInnerLight = Color(0xFFFFF176),
        wingMembrane = Color(0xFFF9A825),
        wingMembraneHi = Color(0xFFFFFDE7),
        wingMembraneEdge = Color(0xFFFFD54F),
        hornDark = Color(0xFF5D4037),
        hornLight = Color(0xFFE8D9A8),
        legDark = Color(0xFF8D6E00),
        legLight = Color(0xFFFFFDE7),
        toeLight = Color(0xFFFFE082),
        eye = Color(0xFFFFC107),
        mouth = Color(0xFFFF8F00),
        trail = listOf(Color(0xFFFFF176), Color(0xFFFFD54F), Color(0xFFFFFDE7)),
    )

    dragonType.lowercase().contains("earth") -> DragonPalette(
        bodyDark = Color(0xFFA1887F),
        bodyMid = Color(0xFF6D4C41),
        bodyLight = Color(0xFF4E342E),
        bellyDark = Color(0xFFD7CCC8),
        bellyLight = Color(0xFFBCAAA4),
        wingOuterDark = Color(0xFF5D4037),
        wingInnerLight = Color(0xFFAED581),
        wingMembrane = Color(0xFF558B2F),
        wingMembraneHi = Color(0xFFD7CCC8),
        wingMembraneEdge = Color(0xFF8D6E63),
        hornDark = Color(0xFF3E2723),
        hornLight = Color(0xFFC8B7B0),
        legDark = Color(0xFF3E2723),
        legLight = Color(0xFFEFEBE9),
        toeLight = Color(0xFFA1887F),
        eye = Color(0xFF6D4C41),
        mouth = Color(0xFF4E342E),
        trail = listOf(Color(0xFFAED581), Color(0xFFA1887F), Color(0xFFD7CCC8)),
    )

    dragonType.lowercase().contains("shadow") -> DragonPalette(
        bodyDark = Color(0xFF9575CD),
        bodyMid = Color(0xFF512DA8),
        bodyLight = Color(0xFF311B92),
        bellyDark = Color(0xFFD1C4E9),
        bellyLight = Color(0xFFB39DDB),
        wingOuterDark = Color(0xFF4527A0),
        wingInnerLight = Color(0xFF7E57C2),
        wingMembrane = Color(0xFF311B92),
        wingMembraneHi = Color(0xFFD1C4E9),
        wingMembraneEdge = Color(0xFFB388FF),
        hornDark = Color(0xFF1A0A3E),
        hornLight = Color(0xFFBCAFD0),
        legDark = Color(0xFF2A1A5E),
        legLight = Color(0xFFEDE7F6),
        toeLight = Color(0xFF9575CD),
        eye = Color(0xFF512DA8),
        mouth = Color(0xFF311B92),
        trail = listOf(Color(0xFFB388FF), Color(0xFF7E57C2), Color(0xFFD1C4E9)),
    )

    dragonType.lowercase().contains("galaxy") -> DragonPalette(
        bodyDark = Color(0xFF7986CB),
        bodyMid = Color(0xFF303F9F),
        bodyLight = Color(0xFF1A237E),
        bellyDark = Color(0xFFC5CAE9),
        bellyLight = Color(0xFF9FA8DA),
        wingOuterDark = Color(0xFF283593),
        wingInnerLight = Color(0xFFFFD54F),
        wingMembrane = Color(0xFF303F9F),
        wingMembraneHi = Color(0xFFE8EAF6),
        wingMembraneEdge = Color(0xFFB39DDB),
        hornDark = Color(0xFF0A0A3E),
        hornLight = Color(0xFFAAB0D0),
        legDark = Color(0xFF1A1A5E),
        legLight = Color(0xFFE8EAF6),
        toeLight = Color(0xFF7986CB),
        eye = Color(0xFF303F9F),
        mouth = Color(0xFF1A237E),
        trail = listOf(Color(0xFFFFD54F), Color(0xFFFFFFFF), Color(0xFF9FA8DA)),
    )

    dragonType.lowercase().contains("nature") -> DragonPalette(
        bodyDark = Color(0xFF66BB6A),
        bodyMid = Color(0xFF388E3C),
        bodyLight = Color(0xFF1B5E20),
        bellyDark = Color(0xFFC8E6C9),
        bellyLight = Color(0xFFA5D6A7),
        wingOuterDark = Color(0xFF2E7D32),
        wingInnerLight = Color(0xFFAED581),
        wingMembrane = Color(0xFF558B2F),
        wingMembraneHi = Color(0xFFDCEDC8),
        wingMembraneEdge = Color(0xFFFF8A65),
        hornDark = Color(0xFF1B3A1E),
        hornLight = Color(0xFFB0CDB0),
        legDark = Color(0xFF2E5E2A),
        legLight = Color(0xFFE8F5E9),
        toeLight = Color(0xFFA5D6A7),
        eye = Color(0xFF388E3C),
        mouth = Color(0xFF1B5E20),
        trail = listOf(Color(0xFFAED581), Color(0xFFFFD54F), Color(0xFFC8E6C9)),
    )

    else -> DragonPalette(
        bodyDark = Color(0xFFE040FB),
        bodyMid = Color(0xFF8E24AA),
        bodyLight = Color(0xFF7B1FA2),
        bellyDark = Color(0xFFF8BBD0),
        bellyLight = Color(0xFFFF8A80),
        wingOuterDark = Color(0xFFD32F2F),
        wingInnerLight = Color(0xFF26C6DA),
        wingMembrane = Color(0xFF00838F),
        wingMembraneHi = Color(0xFFFFD700),
        wingMembraneEdge = Color(0xFFFF4081),
        hornDark = Color(0xFF4A148C),
        hornLight = Color(0xFFE1A7B8),
        legDark = Color(0xFF6A1B9A),
        legLight = Color(0xFFFFF9C4),
        toeLight = Color(0xFFFFE082),
        eye = Color(0xFFFFB300),
        mouth = Color(0xFFFF8F00),
        trail = listOf(Color(0xFFE57373), Color(0xFF4FC3F7), Color(0xFFAED581)),
    )
}

/** Point on a circle of [radius] around [c] at [degrees], measured with 0° = right, going DOWN. */
private fun pointOnCircle(c: Offset, radius: Float, degrees: Float): Offset {
    // Degrees are converted with Math.toRadians; since screen y grows downward, adding sin moves
    // the point down, so 90° lands directly below the centre. Example: centre (10, 10), radius 5,
    // 90° gives (10, 15).
    val r = Math.toRadians(degrees.toDouble())
    return Offset(c.x + radius * cos(r).toFloat(), c.y + radius * sin(r).toFloat())
}

/** Quadratic bezier point. */
private fun quadPoint(p0: Offset, control: Offset, p2: Offset, t: Float): Offset {
    // With u = 1 - t, the weights u², 2ut and t² always sum to 1, so t = 0 returns p0 and t = 1
    // returns p2; t = 0.5 weights the ends 0.25 each and the control 0.5.
    val u = 1f - t
    return Offset(
        u * u * p0.x + 2f * u * t * control.x + t * t * p2.x,
        u * u * p0.y + 2f * u * t * control.y + t * t * p2.y,
    )
}

/** Tangent of a quadratic bezier at [t] (then normalized). */
private fun quadTangent(p0: Offset, control: Offset, p2: Offset, t: Float): Offset {
    // This is the derivative of the quadratic curve before normalising: at t = 0 it points from p0
    // toward the control point, and at t = 1 from the control point toward p2.
    val dx = 2f * (1f - t) * (control.x - p0.x) + 2f * t * (p2.x - control.x)
    val dy = 2f * (1f - t) * (control.y - p0.y) + 2f * t * (p2.y - control.y)
    // Dividing by the length makes the result a unit vector, so callers can scale it to any
    // distance without depending on how far apart the curve's points are.
    val len = sqrt(dx * dx + dy * dy)
    // A zero-length derivative occurs when the control point coincides with the endpoint at t
    // (e.g. control == p0 at t = 0); falling back to a unit vector pointing right keeps callers
    // from dividing by zero or getting NaN offsets.
    return if (len > 0f) Offset(dx / len, dy / len) else Offset(1f, 0f)
}

/** A control point sagging from the chord midpoint toward [towards] by [pull] (0=chord, 1=full drop). */
private fun sagCtrl(a: Offset, b: Offset, towards: Offset, pull: Float): Offset {
    // The control point starts at the chord midpoint and moves a fraction pull of the way to
    // towards. Example: a = (0, 0), b = (10, 0), towards = (5, 8), pull = 0.5 gives (5, 4). Values
    // outside 0..1 are not clamped, so they overshoot past towards or move away from it.
    val mid = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f)
    return Offset(
        mid.x + (towards.x - mid.x) * pull,
        mid.y + (towards.y - mid.y) * pull,
    )
}
