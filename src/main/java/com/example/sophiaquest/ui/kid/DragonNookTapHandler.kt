package com.example.sophiaquest.ui.kid

import android.view.View
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.CoroutineScope
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Handles taps in the nook in a fixed order: stars on a night sky, then bubbles, then the resting
 * ball.
 */
internal class DragonNookTapHandler(
    private val skyStarsCount: Int,
    private val skyStarPositions: List<Offset>,
    private val view: View,
    private val customConnections: SnapshotStateList<Pair<Int, Int>>,
    private val activeBubbles: SnapshotStateList<Bubble>,
    private val skyThemeState: MutableState<String>,
    private val density: Density,
    private val selectedStarIndexState: MutableState<Int?>,
    private val calmMode: Boolean,
    private val particles: SnapshotStateList<Particle>,
    private val activeToyState: MutableState<String>,
    private val isBallInFlightState: MutableState<Boolean>,
    private val ballXState: MutableState<Float>,
    private val ballYState: MutableState<Float>,
    private val coroutineScope: CoroutineScope,
    private val lastInteractionTimeState: MutableState<Long>,
    private val mascotPosState: MutableState<Offset>,
    private val dragonMoodState: MutableState<String>,
    private val mascotJumpTriggerState: MutableState<Int>,
    private val ballRestXState: MutableState<Float>,
    private val ballRestYState: MutableState<Float>,
    private val ballScaleYState: MutableState<Float>,
    private val ballScaleXState: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            if (readSkyTheme(skyThemeState) == "NIGHT" && skyStarsCount > 0) {
                var tappedStarIdx: Int? = null
                // Bounded by both the count and the position list, so a short list never indexes
                // past its end.
                val sz = minOf(skyStarsCount, skyStarPositions.size)
                for (i in 0 until sz) {
                    val s = skyStarPositions[i]
                    val dist = (offset - s).getDistance()
                    // The first star within 32dp wins, so overlapping stars resolve to the lowest
                    // index.
                    if (dist < 32.dp.toPx(density)) {
                        tappedStarIdx = i
                        break
                    }
                }
                if (tappedStarIdx != null) {
                    val sel = readSelectedStar(selectedStarIndexState)
                    // With no selection the tapped star is selected; tapping it again clears it.
                    if (sel == null) {
                        writeSelectedStar(selectedStarIndexState, tappedStarIdx)
                        SoundSynth.playRandomPop()
                        view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                    } else if (sel == tappedStarIdx) {
                        writeSelectedStar(selectedStarIndexState, null)
                        SoundSynth.playPop()
                    } else {
                        // Orders the pair low-to-high so A-B and B-A count as one connection and
                        // the contains check catches duplicates.
                        val connection = if (sel < tappedStarIdx) Pair(sel, tappedStarIdx) else Pair(tappedStarIdx, sel)
                        if (!customConnections.contains(connection)) {
                            customConnections.add(connection)
                            SoundSynth.playChirp()
                            view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                            // Sparkles go at the midpoint of the new line, e.g. stars at x 100 and
                            // 300 give x 200.
                            val midX = (skyStarPositions[sel].x + skyStarPositions[tappedStarIdx].x) / 2f
                            val midY = (skyStarPositions[sel].y + skyStarPositions[tappedStarIdx].y) / 2f
                            emitParticles(calmMode, particles, ParticleType.SPARKLE, midX, midY, 4)
                        }
                        // The tapped star stays selected even for a duplicate line, so the next
                        // tap chains from it.
                        writeSelectedStar(selectedStarIndexState, tappedStarIdx)
                    }
                    return@detectTapGestures
                } else {
                    // A miss on the night sky drops the selection but still lets the tap reach the
                    // toys.
                    writeSelectedStar(selectedStarIndexState, null)
                }
            }
            if (readActiveToy(activeToyState) == "BUBBLES") {
                var tappedBubble: Bubble? = null
                for (b in activeBubbles) {
                    val dx = offset.x - b.x
                    val dy = offset.y - b.y
                    val distTap = sqrt(dx * dx + dy * dy)
                    // Tap target is the bubble's radius plus 12dp, but never under 40dp.
                    val tapThreshold = max(b.radius + 12.dp.toPx(density), 40.dp.toPx(density))
                    // Only the first bubble in list order within reach is popped per tap.
                    if (distTap <= tapThreshold) {
                        tappedBubble = b
                        break
                    }
                }
                if (tappedBubble != null) {
                    // The bubble is only flagged here and stays in the list.
                    tappedBubble.popped = true
                    SoundSynth.playRandomPop()
                    emitParticles(calmMode, particles, ParticleType.SPARKLE, tappedBubble.x, tappedBubble.y, 4)
                    view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                }
            }
            // A ball already in flight ignores taps, so a bop cannot start twice.
            if (readActiveToy(activeToyState) == "BALL" && !readIsBallInFlight(isBallInFlightState)) {
                val ballTapRadius = 24.dp.toPx(density)
                val dxB = offset.x - readBallX(ballXState)
                val dyB = offset.y - readBallY(ballYState)
                // Compares squared distances against a 24dp radius to avoid a square root.
                if (dxB * dxB + dyB * dyB <= ballTapRadius * ballTapRadius) {
                    // Tapping the resting ball starts a rally bop.
                    bopBallRally(
                        coroutineScope = coroutineScope,
                        isBallInFlightState = isBallInFlightState,
                        lastInteractionTimeState = lastInteractionTimeState,
                        view = view,
                        ballXState = ballXState,
                        ballYState = ballYState,
                        mascotPosState = mascotPosState,
                        density = density,
                        dragonMoodState = dragonMoodState,
                        mascotJumpTriggerState = mascotJumpTriggerState,
                        calmMode = calmMode,
                        particles = particles,
                        ballRestXState = ballRestXState,
                        ballRestYState = ballRestYState,
                        ballScaleYState = ballScaleYState,
                        ballScaleXState = ballScaleXState,
                    )
                }
            }
        }
    }
}
