/*
 * Wraps content in MaterialTheme with one fixed dark color scheme built from the space palette and
 * the shared Typography. No light or dynamic variant is chosen, so everything under
 * SophiaQuestTheme gets the same colors.
 */
package com.example.sophiaquest.space.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import com.example.sophiaquest.theme.Typography

/**
 * Each on-role pairs a bright accent with dark SpaceNight, or a dark surface with light MoonInk,
 * so text stays readable.
 */
private val SpaceColorScheme = darkColorScheme(
    primary             = StarGold,
    onPrimary           = SpaceNight,
    secondary           = IceBlue,
    onSecondary         = SpaceNight,
    tertiary            = NebulaPurple,
    onTertiary          = SpaceNight,
    background          = SpaceNight,
    onBackground        = MoonInk,
    surface             = SpaceSurface,
    onSurface           = MoonInk,
    surfaceVariant      = SpaceSurfaceHigh,
    onSurfaceVariant    = MutedInk,
    error               = RocketCoral,
    onError             = SpaceNight,
    outline             = SpaceLine
)

@Composable
fun SophiaQuestTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = SpaceColorScheme,
        typography  = Typography,
        content     = content
    )
}
