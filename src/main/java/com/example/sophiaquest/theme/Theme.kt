/*
 * Builds three Material 3 color schemes from the palette and picks one in SophiaQuestTheme. It
 * wraps content in MaterialTheme with the shared Typography and publishes the calm-mode flag
 * through LocalCalmMode, so descendants can read it without it being passed down.
 */
package com.example.sophiaquest.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Defaults to false, so code read outside SophiaQuestTheme sees calm mode as off. Because it is
 * static, a changed value recomposes everything under the provider, not only its readers.
 */
val LocalCalmMode: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * Roles not named here, such as the container colors, keep lightColorScheme's defaults.
 */
private val LightColorScheme = lightColorScheme(
    primary              = BrandPrimary,
    onPrimary            = Color.White,
    secondary            = BrandSecondary,
    onSecondary          = Color.White,
    tertiary             = BrandTertiary,
    onTertiary           = Color.White,
    background           = CreamBackground,
    onBackground         = TextCharcoal,
    surface              = CardBackground,
    onSurface            = TextCharcoal,
    error                = Color(0xFFD32F2F),
    onError              = Color.White
)

private val DarkColorScheme = darkColorScheme(
    primary              = BrandPrimary,
    onPrimary            = Color.White,
    secondary            = BrandSecondary,
    onSecondary          = Color.White,
    tertiary             = BrandTertiary,
    onTertiary           = Color.White,
    background           = DarkCharcoalBg,
    onBackground         = TextLight,
    surface              = DarkSurface,
    onSurface            = TextLight,
    error                = Color(0xFFE53935),
    onError              = Color.White
)

/**
 * This scheme is light-based and puts dark TextCharcoal on every muted fill, so its on-colors stay
 * dark except onError.
 */
private val CalmColorScheme = lightColorScheme(
    primary              = SoftMutedGreen,
    onPrimary            = TextCharcoal,
    secondary            = SoftMutedBlue,
    onSecondary          = TextCharcoal,
    tertiary             = LilacPurple,
    onTertiary           = TextCharcoal,
    background           = SoftMutedBackground,
    onBackground         = TextCharcoal,
    surface              = CardBackground,
    onSurface            = TextCharcoal,
    error                = Color(0xFFC62828),
    onError              = Color.White
)

@Composable
fun SophiaQuestTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    calmMode: Boolean = false,
    content: @Composable () -> Unit
) {
    // Calm mode is checked first, so calmMode = true gives CalmColorScheme even when darkTheme is
    // true. Only when calm mode is off does darkTheme choose between the dark and light schemes.
    val colorScheme = when {
        calmMode -> CalmColorScheme
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    CompositionLocalProvider(LocalCalmMode provides calmMode) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = Typography,
            content = content
        )
    }
}
