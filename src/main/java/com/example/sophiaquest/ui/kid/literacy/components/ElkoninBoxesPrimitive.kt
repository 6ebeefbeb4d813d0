/*
 * A drag-and-drop exercise that shows a row of boxCount empty squares and one draggable blue disc.
 * Dropping the disc near an unfilled square marks it filled, gives haptic feedback and reports the
 * square's index. Once every square is filled, the completion callback fires. Square corners are
 * recorded in root coordinates as they are laid out, and the drop point is the disc's captured
 * resting position plus the accumulated drag. While a finger is down the disc follows the raw
 * drag, and afterwards it follows an Animatable that springs it back after a miss.
 */
package com.example.sophiaquest.ui.kid.literacy.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

@Composable
fun ElkoninBoxesPrimitive(
  boxCount: Int,
  onBoxFilled: (Int) -> Unit,
  onAllFilled: () -> Unit
) {
  val haptic = LocalHapticFeedback.current
  // A new set replaces the old one on each fill, so Compose sees a changed value and recomposes.
  // Only unfilled indices are ever added, so the set cannot hold duplicates.
  var filledBoxes by remember { mutableStateOf(setOf<Int>()) }
  // This is a plain map, not state, so writes made during layout never trigger recomposition. It
  // maps each box index to its top-left corner in root coordinates and is read only when a drag
  // ends.
  val boxPositions = remember { mutableMapOf<Int, Offset>() }
  // Offset.Zero here means the disc's position has not been captured yet. The position is stored
  // only while this is still zero.
  var magnetStartPos by remember { mutableStateOf(Offset.Zero) }

  val coroutineScope = rememberCoroutineScope()

  var dragOffset by remember { mutableStateOf(Offset.Zero) }
  var isDragging by remember { mutableStateOf(false) }

  // Animatable for the smooth return
  val animatableOffset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }

  // The effect is keyed on the size, so it runs again after each fill. The boxCount > 0 check
  // keeps an exercise with zero boxes, where 0 == 0, from completing at once.
  LaunchedEffect(filledBoxes.size) {
    if (filledBoxes.size == boxCount && boxCount > 0) {
      onAllFilled()
    }
  }

  Column(
    modifier = Modifier.padding(32.dp),
    verticalArrangement = Arrangement.spacedBy(48.dp),
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(16.dp),
      verticalAlignment = Alignment.Top
    ) {
      for (i in 0 until boxCount) {
        val isFilled = filledBoxes.contains(i)
        // A filled box gets a green border and a pale green background.
        val borderColor = if (isFilled) Color(0xFF4CAF50) else Color.LightGray
        val bgColor = if (isFilled) Color(0xFFE8F5E9) else Color.White

        Box(
          modifier = Modifier
            .size(80.dp)
            .border(4.dp, borderColor, RoundedCornerShape(12.dp))
            .background(bgColor, RoundedCornerShape(12.dp))
            .onGloballyPositioned { coords ->
              boxPositions[i] = coords.positionInRoot()
            },
          contentAlignment = Alignment.Center
        ) {
          if (isFilled) {
            // A filled box shows a 50dp disc in the same blue as the draggable piece.
            Box(
              modifier = Modifier
                .size(50.dp)
                .background(Color(0xFF2196F3), CircleShape)
            )
          }
        }
      }
    }

    // Moving piece (drag)
    if (filledBoxes.size < boxCount) {
      // The draggable disc is composed only while at least one box is empty. After the last fill
      // it leaves the screen.
      Box(
        modifier = Modifier
          .onGloballyPositioned { coords ->
            if (magnetStartPos == Offset.Zero) {
              magnetStartPos = coords.positionInRoot()
            }
          }
          .offset {
            // While dragging, uses dragOffset directly. Afterwards, uses the animation.
            val x = if (isDragging) dragOffset.x else animatableOffset.value.x
            val y = if (isDragging) dragOffset.y else animatableOffset.value.y
            IntOffset(x.roundToInt(), y.roundToInt())
          }
          .zIndex(10f)
          .size(60.dp)
          .background(Color(0xFF2196F3), CircleShape)
          .pointerInput(Unit) {
            // pointerInput is keyed on Unit, so these handlers are created once. They read
            // filledBoxes and dragOffset through remembered state, which gives them current
            // values.
            detectDragGestures(
              onDragStart = {
                isDragging = true
                coroutineScope.launch {
                  // Snapping to zero cancels any spring still running from an earlier miss before
                  // the drag takes over.
                  animatableOffset.snapTo(Offset.Zero)
                }
              },
              onDragEnd = {
                isDragging = false
                val currentDropPos = magnetStartPos + dragOffset

                // Snap radius: 300px (300^2 = 90000)
                var snapped = false

                for (i in 0 until boxCount) {
                  // Boxes are tested in index order and the first unfilled one in range wins, so
                  // when two are close enough the lower index is filled.
                  if (!filledBoxes.contains(i)) {
                    val targetPos = boxPositions[i]
                    if (targetPos != null) {
                      // Both points are top-left corners. For example, a drop at (400, 900) and a
                      // box at (420, 700) give dx = -20 and dy = 200, so distSq = 40400, which is
                      // under 90000 and snaps. The radius is in pixels, not dp.
                      val dx = currentDropPos.x - targetPos.x
                      val dy = currentDropPos.y - targetPos.y
                      // dist^2 < threshold^2
                      val distSq = dx * dx + dy * dy
                      val threshold = 300.0f
                      val thresholdSq = threshold * threshold // 90000

                      // Comparing squared distances avoids taking a square root.
                      if (distSq < thresholdSq) {
                        // Nests the piece
                        snapped = true
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        filledBoxes = filledBoxes + i
                        onBoxFilled(i)
                        coroutineScope.launch {
                          animatableOffset.snapTo(Offset.Zero)
                          dragOffset = Offset.Zero
                        }
                        break
                      }
                    }
                  }
                }

                // If it missed, returns smoothly
                if (!snapped) {
                  // The release offset is copied first, because dragOffset is zeroed below before
                  // the coroutine runs. This lets the spring start where the finger let go.
                  val releaseOffset = dragOffset
                  coroutineScope.launch {
                    animatableOffset.snapTo(releaseOffset)
                    // Visible spring
                    animatableOffset.animateTo(
                      targetValue = Offset.Zero,
                      animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)
                    )
                  }
                }
                dragOffset = Offset.Zero
              },
              onDragCancel = {
                isDragging = false
                val releaseOffset = dragOffset
                coroutineScope.launch {
                  animatableOffset.snapTo(releaseOffset)
                  // A cancelled drag springs back exactly like a miss, and no box is tested.
                  animatableOffset.animateTo(
                    Offset.Zero,
                    spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)
                  )
                }
                dragOffset = Offset.Zero
              },
              onDrag = { change, dragAmount ->
                change.consume()
                dragOffset += dragAmount
              }
            )
          }
      )
    }
  }
}
