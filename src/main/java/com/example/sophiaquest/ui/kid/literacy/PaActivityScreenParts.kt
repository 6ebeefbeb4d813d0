/*
 * Holds three composable lambda values that screens pass into layout slots: a "Go Back" label, a
 * row of sound tiles built from tokens, and a play icon. They share no state and need no call
 * order.
 */
package com.example.sophiaquest.ui.kid.literacy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaquest.theme.SkyBlue
import com.example.sophiaquest.theme.TextCharcoal
import com.example.sophiaquest.ui.kid.literacy.components.BlendToken

/**
 * The RowScope receiver lets this fill any slot typed RowScope.() -> Unit, such as a Material 3
 * Button's content.
 */
internal val goBackLabel: @Composable RowScope.() -> Unit =
    {
        Text(text = "Go Back", modifier = Modifier.padding(16.dp), color = TextCharcoal, fontSize = 24.sp)
    }

internal val soundTileRow: @Composable (groupTokens: List<BlendToken<String>>, isDragging: Boolean, isTarget: Boolean) -> Unit =
    { groupTokens, isDragging, isTarget ->
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(space = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tiles follow list order, 8 dp apart. An empty list still yields a row that takes its
            // 8 dp padding.
            for (token in groupTokens) {
                // Height is fixed at 80 dp, but width only has a 60 dp floor. A token whose 40 sp
                // text plus 24 dp of horizontal padding exceeds 60 dp widens its tile.
                Box(
                    modifier =
                        Modifier
                            .height(80.dp)
                            .widthIn(min = 60.dp)
                            .background(color = SkyBlue, shape = RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the token's data string is shown.
                    Text(
                        text = token.data,
                        color = Color.White,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }

/**
 * The content description gives screen readers a "Re-hear" label, because the icon itself shows no
 * text.
 */
internal val rehearIcon: @Composable () -> Unit =
    {
        Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Re-hear", modifier = Modifier.size(48.dp), tint = TextCharcoal)
    }
