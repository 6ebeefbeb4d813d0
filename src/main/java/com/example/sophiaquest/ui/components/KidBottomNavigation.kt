/*
 * Renders a bottom bar of emoji bubbles for the kid screens. KidBottomNavigation chooses which
 * tabs appear from the three feature flags and builds each tab's click handler, while KidNavBubble
 * draws one tab and animates its selected look. Tapping a tab other than the current screen first
 * speaks a sanitized phrase through speak and then calls onNavigate with that tab's key; tapping
 * the current tab does nothing. Home and Today always show, while Jars, Dragon Nook and Space
 * animate in and out as their flags change.
 */
package com.example.sophiaquest.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSizeIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.emoji2.text.EmojiCompat
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.KidDragonNook
import com.example.sophiaquest.KidHub
import com.example.sophiaquest.KidJars
import com.example.sophiaquest.KidToday
import com.example.sophiaquest.SpaceHome
import com.example.sophiaquest.utils.TtsSanitizer

@Composable
fun KidBottomNavigation(
    currentScreen: NavKey,
    dragonEnabled: Boolean,
    moneyEnabled: Boolean,
    spaceEnabled: Boolean, 
    onNavigate: (NavKey) -> Unit,
    speak: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Scale is applied at draw time and does not change layout, so a selected 68dp bubble draws at
    // about 78dp (68 × 1.15), which still sits inside the 96dp bar.
    BottomAppBar(
        modifier = modifier
            .height(96.dp), 
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Home Hub
            val onHomeClick = remember(currentScreen, speak, onNavigate) { { if (currentScreen != KidHub) { speak(TtsSanitizer.sanitize("Let's go home!")); onNavigate(KidHub) } } }
            // The handler above is remembered against currentScreen, speak and onNavigate, so the
            // bubble keeps the same lambda until one of them changes. Its guard means a tap on
            // Home while already on KidHub neither speaks nor navigates.
            KidNavBubble(emoji = "🏠", contentDesc = "Home hub", isSelected = currentScreen == KidHub, bgColor = Color(0xFFECEFF1), activeColor = Color(0xFF455A64), onClick = onHomeClick)

            // Today
            val onTodayClick = remember(currentScreen, speak, onNavigate) { { if (currentScreen != KidToday) { speak(TtsSanitizer.sanitize("Let's check today's adventure!")); onNavigate(KidToday) } } }
            KidNavBubble(emoji = "📋", contentDesc = "Today's adventure", isSelected = currentScreen == KidToday, bgColor = Color(0xFFE8F5E9), activeColor = Color(0xFF2E7D32), onClick = onTodayClick)

            // Jars
            AnimatedVisibility(visible = moneyEnabled) {
                // The handler is built inside the AnimatedVisibility content, so it is composed
                // only while the Jars tab is shown or animating out.
                val onJarsClick = remember(currentScreen, speak, onNavigate) { { if (currentScreen != KidJars) { speak(TtsSanitizer.sanitize("Let's peek at your jars!")); onNavigate(KidJars) } } }
                KidNavBubble(emoji = "🪙", contentDesc = "My jars", isSelected = currentScreen == KidJars, bgColor = Color(0xFFFFFDE7), activeColor = Color(0xFFF57F17), onClick = onJarsClick)
            }

            // Dragon Nook
            AnimatedVisibility(visible = dragonEnabled) {
                // Same pattern as Jars: a key-compare guard, a sanitized phrase, then navigation
                // to KidDragonNook.
                val onDragonClick = remember(currentScreen, speak, onNavigate) { { if (currentScreen != KidDragonNook) { speak(TtsSanitizer.sanitize("Time to play in the Nook!")); onNavigate(KidDragonNook) } } }
                KidNavBubble(emoji = "🐉", contentDesc = "Dragon Nook", isSelected = currentScreen == KidDragonNook, bgColor = Color(0xFFF3E5F5), activeColor = Color(0xFF7B1FA2), onClick = onDragonClick)
            }

            // Space
            AnimatedVisibility(visible = spaceEnabled) {
                // SpaceHome is the key for both the guard and the selection check, so Space
                // highlights only on that exact screen.
                val onSpaceClick = remember(currentScreen, speak, onNavigate) { { if (currentScreen != SpaceHome) { speak(TtsSanitizer.sanitize("Let's blast off to space!")); onNavigate(SpaceHome) } } }
                KidNavBubble(emoji = "🚀", contentDesc = "Space", isSelected = currentScreen == SpaceHome, bgColor = Color(0xFFE3F2FD), activeColor = Color(0xFF1565C0), onClick = onSpaceClick)
            }
        }
    }
}

@Composable
private fun KidNavBubble(
    emoji: String,
    contentDesc: String,
    isSelected: Boolean,
    bgColor: Color,
    activeColor: Color,
    onClick: () -> Unit
) {
    // The selected bubble targets 1.15 and the others 0.95, so switching tabs grows one bubble and
    // shrinks the other at the same time.
    val scale by animateFloatAsState(targetValue = if (isSelected) 1.15f else 0.95f, label = "bubble_scale")
    
    // Run the emoji through EmojiCompat when it is configured, falling back to the raw text
    val processedEmoji = remember(emoji) {
        (if (EmojiCompat.isConfigured()) {
            // process can throw if EmojiCompat is configured but has not finished loading. Any
            // exception falls back to the raw emoji, and the result is cached per emoji string.
            try {
                EmojiCompat.get().process(emoji)
            } catch (_: Exception) {
                emoji
            }
        } else {
            emoji
        }).toString()
    }

    // A private interaction source together with indication = null removes the ripple, so the
    // scale, tint and ring are the only tap and selection feedback.
    val interactionSource = remember { MutableInteractionSource() }
    // When selected, the pale per-tab background is replaced by the tab's active colour at 15%
    // alpha. For example, Home selected uses 0xFF455A64 faded to 0.15.
    val effectiveBgColor = if (isSelected) activeColor.copy(alpha = 0.15f) else bgColor

    // The 68dp minimum keeps a large touch target even though the visible circle is 54dp. The
    // semantics description gives screen readers a phrase such as "Home hub" instead of only the
    // emoji.
    Column(
        modifier = Modifier
            .requiredSizeIn(minWidth = 68.dp, minHeight = 68.dp)
            .scale(scale)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .semantics { contentDescription = contentDesc },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 3dp ring in activeColor is added only when selected. Otherwise an empty Modifier is
        // chained, so the circle keeps its 54dp size in both states.
        Box(
            modifier = Modifier
                .size(54.dp)
                .background(color = effectiveBgColor, shape = CircleShape)
                .then(
                    if (isSelected) Modifier.border(3.dp, activeColor, CircleShape) else Modifier
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = processedEmoji,
                fontSize = 26.sp,
            )
        }

        // The indicator below is always laid out and is only transparent when unselected, so
        // selecting a tab never changes the bubble's height: 54 + 6 + 4 = 64dp of content inside
        // the 68dp minimum.
        Spacer(modifier = Modifier.height(6.dp))

        // Micro indicator dot/line for selected tab
        Box(
            modifier = Modifier
                .width(16.dp)
                .height(4.dp)
                .background(
                    color = if (isSelected) activeColor else Color.Transparent,
                    shape = RoundedCornerShape(2.dp)
                )
        )
    }
}
