/*
 * Shows a row of token groups in which the leftmost group can be dragged or tapped into its
 * right-hand neighbour, merging one pair at a time until a single group remains. The grouping
 * lives in a list-of-lists state that starts with one token per group. A fuse slides the first
 * group to the second group's measured x position, then replaces the pair with their concatenation
 * and reports the merged data. The offset comes from one of two sources: dragOffset follows the
 * finger live, and dragAnimOffset animates snap-backs and slides, with the current value handed
 * from one to the other before each animation.
 */
package com.example.sophiaquest.ui.kid.literacy.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun <T> DragToBlendPrimitive(
    tokens: List<BlendToken<T>>,
    calmMode: Boolean,
    enabled: Boolean = true,
    onNearMiss: () -> Unit,
    onProgressiveBlend: (List<T>) -> Unit,
    onFullyBlended: () -> Unit,
    // Lets the caller react to boundary drag progress for playful feedback
    onDragProgress: ((Float) -> Unit)? = null,
    renderGroup: @Composable (group: List<BlendToken<T>>, isDragging: Boolean, isTargetSelected: Boolean) -> Unit
) {
    // 1. All Hooks at top
    val haptics = LocalHapticFeedback.current

    // Keyed on tokens, so a new token list resets the grouping; for example, tokens [a, b, c]
    // start as [[a], [b], [c]].
    var groups by remember(tokens) { mutableStateOf(tokens.map { listOf(it) }) }
    
    // Safety check: if groups is empty, don't render
    if (groups.isEmpty()) {
        // Groups is only empty when tokens is empty; this return comes before the later remember
        // and LaunchedEffect calls, so none of them run in that case.
        return
    }
    
    // Monitor for completion
    LaunchedEffect(groups.size) {
        // Runs each time a merge shrinks the group count. The tokens.size > 1 guard stops a
        // single-token list, which starts as one group, from reporting completion on first
        // composition.
        if (groups.size == 1 && tokens.size > 1) {
            onFullyBlended()
        }
    }

    var isDragging by remember { mutableStateOf(false) }
    // Holds the x positions of the groups at index 1 and index 0 in the Row's coordinate space,
    // refreshed on every layout pass; they set both the slide distance and the drop threshold.
    var targetGroupBounds by remember { mutableFloatStateOf(0f) } 
    var sourceGroupBounds by remember { mutableFloatStateOf(0f) } 
    
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    // Drives the offset whenever no drag is active, which covers both the snap-back and the slide
    // toward the target.
    val dragAnimOffset = remember { Animatable(Offset.Zero, Offset.VectorConverter) }
    val coroutineScope = rememberCoroutineScope()

    // Both specs use low stiffness; calm mode only removes the overshoot bounce.
    val snapSpec = if (calmMode) 
        spring<Offset>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessLow)
    else 
        spring<Offset>(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)

    // 2. Layout
    Row(
        modifier = Modifier.wrapContentSize(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        groups.forEachIndexed { index, group ->
            val isSource = index == 0
            val isTarget = index == 1 // Always adjacent
            // Only the first group can be moved, and only while another group remains to fuse
            // with.
            val isInteractive = isSource && groups.size > 1 && enabled
            
            var modifier = Modifier
                .onGloballyPositioned { coords ->
                    if (isSource) sourceGroupBounds = coords.positionInParent().x
                    if (isTarget) targetGroupBounds = coords.positionInParent().x
                }
                .zIndex(if (isInteractive) 10f else 1f) // Lift dragging item

            // Interaction Logic for the Draggable Group (Index 0)
            if (isInteractive) {
                // Apply Visuals
                modifier = modifier.offset { 
                    // While a drag is active, the offset is read straight from the finger-tracking
                    // state so the group follows with no animation lag. Reading the state inside
                    // this lambda moves the read to the layout phase.
                    val localX = if (isDragging) dragOffset.value.x else dragAnimOffset.value.x
                    val localY = if (isDragging) dragOffset.value.y else dragAnimOffset.value.y
                    IntOffset(localX.roundToInt(), localY.roundToInt()) 
                }

                // Click-to-Fuse
                modifier = modifier.pointerInput(isInteractive, groups) { // Re-attach if groups change
                    // A tap fuses directly from rest; fromDrag = false makes the slide start at
                    // zero instead of a leftover drag offset.
                    detectTapGestures {
                        performFuse(
                            haptics, coroutineScope, { groups }, targetGroupBounds, sourceGroupBounds, 
                            dragAnimOffset, calmMode, onProgressiveBlend, dragOffset, fromDrag = false
                        ) { newGroups -> groups = newGroups }
                    }
                }
                
                // Drag Logic
                modifier = modifier.pointerInput(enabled, calmMode, sourceGroupBounds, targetGroupBounds, groups) { // Re-attach
                    // The keys include both bounds and groups, so the gesture handler restarts
                    // with fresh values whenever layout or grouping changes.
                    detectDragGestures(
                        onDragStart = {
                            isDragging = true
                            dragOffset.value = Offset.Zero
                            coroutineScope.launch { dragAnimOffset.snapTo(Offset.Zero) }
                        },
                        onDragEnd = {
                            isDragging = false
                            
                            val threshold = (targetGroupBounds - sourceGroupBounds) * 0.3f
                            val currentOffset = dragOffset.value.x
                            
                            if (currentOffset > threshold) {
                                // The release must pass 30% of the gap between the groups. With
                                // the source at 0 and the target at 100, the threshold is 30: a
                                // 31px rightward drag fuses and a 30px drag snaps back. A leftward
                                // drag never passes while the target lies to the right.
                                performFuse(
                                    haptics, coroutineScope, { groups }, targetGroupBounds, sourceGroupBounds, 
                                    dragAnimOffset, calmMode, onProgressiveBlend, dragOffset, fromDrag = true
                                ) { newGroups -> groups = newGroups }
                            } else {
                                // Snap Back
                                onNearMiss()
                                // The offset is copied before it is zeroed below, so the spring
                                // starts from where the finger let go rather than jumping to rest.
                                val handoff = dragOffset.value
                                coroutineScope.launch {
                                    dragAnimOffset.snapTo(handoff)
                                    dragAnimOffset.animateTo(Offset.Zero, snapSpec)
                                }
                                dragOffset.value = Offset.Zero
                            }
                        },
                        onDragCancel = {
                            isDragging = false
                            val handoff = dragOffset.value
                            coroutineScope.launch {
                                // A cancelled drag springs back the same way as a near miss, but
                                // without calling onNearMiss.
                                dragAnimOffset.snapTo(handoff)
                                dragAnimOffset.animateTo(Offset.Zero, snapSpec)
                            }
                            dragOffset.value = Offset.Zero
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragOffset.value += Offset(dragAmount.x, (dragAmount.y * 0.3f))
                            // Emit drag progress for boundary playfulness
                            if (targetGroupBounds > sourceGroupBounds) {
                                // Uses the same 30% span as the release threshold, so the ratio
                                // reaches 1 exactly where letting go would fuse; with a gap of
                                // 100, a 15px drag gives 0.5. Vertical motion is damped to 30%
                                // above and does not affect the ratio.
                                val maxTarget = (targetGroupBounds - sourceGroupBounds) * 0.3f
                                val ratio = (dragOffset.value.x / maxTarget).coerceIn(0f, 1f)
                                onDragProgress?.invoke(ratio)
                            }
                        }
                    )
                }
            }
            
            Box(
                modifier = modifier,
                contentAlignment = Alignment.TopStart
            ) {
                // Only the source group is ever reported as dragging; isTarget marks the group at
                // index 1.
                renderGroup(group, isDragging && isSource, isTarget)
            }
        }
    }
}

/**
 * Reads groups through a lambda so the merge uses the list as it is when the coroutine resumes
 * after the slide, not the list captured when the gesture began.
 */
private fun <T> performFuse(
    haptics: HapticFeedback,
    coroutineScope: CoroutineScope,
    currentGroups: () -> List<List<BlendToken<T>>>,
    targetX: Float,
    sourceX: Float,
    animOffset: Animatable<Offset, AnimationVector2D>,
    calmMode: Boolean,
    onProgressiveBlend: (List<T>) -> Unit,
    dragOffsetState: MutableState<Offset>,
    fromDrag: Boolean,
    updateGroups: (List<List<BlendToken<T>>>) -> Unit
) {
    // With fewer than two groups there is no neighbour to merge into.
    if (currentGroups().size < 2) return
    
    val distanceToTravel = (targetX - sourceX)
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    
    // The offset is taken before the field is cleared at the end of this function; the coroutine
    // body runs later and uses this copy.
    val handoff = dragOffsetState.value
    coroutineScope.launch {
        // The slide is skipped when the target is not to the right of the source, for example when
        // both positions are still 0 before the first layout, but the merge below still happens.
        if (distanceToTravel > 0) {
            if (fromDrag) {
                animOffset.snapTo(handoff)
            } else {
                animOffset.snapTo(Offset.Zero)
            }
            
            // Slide Animation
            animOffset.animateTo(
                targetValue = Offset(distanceToTravel, 0f),
                animationSpec = tween(durationMillis = if (calmMode) 320 else 220)
            )
        }
        
        // Data Update
        val newGroups = currentGroups().toMutableList()
        // The first two groups are concatenated: [[a], [b], [c]] becomes [[a, b], [c]], and
        // onProgressiveBlend receives the data of a and b.
        val g1 = newGroups[0]
        val g2 = newGroups[1]
        val merged = g1 + g2
        
        newGroups.removeAt(0)
        // After the first removal, the original second group has shifted to index 0, so this
        // removes it.
        newGroups.removeAt(0)
        newGroups.add(0, merged)
        
        updateGroups(newGroups)
        
        // Reset
        animOffset.snapTo(Offset.Zero)
        // The slide offset is cleared before the callback, so the merged group, now at index 0,
        // sits at its own layout position.
        onProgressiveBlend(merged.map { it.data })
    }
    // Cleared as soon as the fuse is launched, not after it finishes; the drag path took this
    // value as handoff before the launch, so the animation still starts from where the finger
    // let go.
    dragOffsetState.value = Offset.Zero
}
