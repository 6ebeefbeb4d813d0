/*
 * Supplies slot content for the meet-the-word screen: a gray close icon, a bold purple replay
 * label for use inside a Row, and a renderer for one group of blend tokens. The group renderer
 * draws each token as a GraphemeBlock, side by side. It passes through the dragging flag and a
 * heart flag derived from each grapheme's type.
 */
package com.example.sophiaquest.ui.kid.literacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaquest.data.literacy.GraphemeEntity
import com.example.sophiaquest.data.literacy.GraphemeType
import com.example.sophiaquest.theme.NebulaPurple
import com.example.sophiaquest.ui.kid.literacy.components.BlendToken

val closeIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.Gray)
}

val hearItAgainLabel: @Composable RowScope.() -> Unit = @Composable {
    Text("🔊 Hear it again", fontSize = 15.sp, color = NebulaPurple, fontWeight = FontWeight.Bold)
}

/**
 * The third argument, isTarget, is ignored, so the target group renders exactly like the others.
 */
val graphemeGroupRow: @Composable (
    group: List<BlendToken<GraphemeEntity>>,
    isDragging: Boolean,
    isTarget: Boolean
) -> Unit =
    @Composable { group, isDragging, _ ->
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // Tokens are drawn in list order with 2dp gaps, so an empty group yields an empty Row.
            group.forEach { token ->
                // Heart graphemes are rendered with their own marking
                val isHeart = token.data.graphemeType == GraphemeType.HEART
                // isDragging reaches every block in the group alike, while the heart flag is
                // worked out separately for each token.
                GraphemeBlock(token.data, isDragging, true, isHeart, null)
            }
        }
    }
