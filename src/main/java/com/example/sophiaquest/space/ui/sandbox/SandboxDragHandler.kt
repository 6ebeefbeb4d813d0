package com.example.sophiaquest.space.ui.sandbox

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.example.sophiaquest.space.audio.ScriptKey
import com.example.sophiaquest.space.physics.Body
import com.example.sophiaquest.space.physics.ConsequenceDetector
import com.example.sophiaquest.space.physics.Scenario
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth

import kotlin.math.abs

/**
 * Drag handling for the sandbox: grabs the draggable body nearest the finger, moves it with the
 * finger while held, and settles it into an orbit about the attractor on release.
 */
internal class SandboxDragHandler(
    // Converts the 48dp grab tolerance to pixels.
    private val density: Density,
    // The bodies that can be grabbed and released.
    private val scenario: Scenario,
    // True while the scene is being reset; gestures are ignored then.
    private val resetting: MutableState<Boolean>,
    // Canvas size used to map between world and screen coordinates.
    private val canvasSize: MutableState<IntSize>,
    // Marked disturbed when a body is grabbed.
    private val detector: ConsequenceDetector,
    // Speaks the grab and new-orbit lines.
    private val narrator: Narrator,
    // Id of the held body, or null.
    private val grabbedId: MutableState<String?>,
    // True while a body is held.
    private val dragging: MutableState<Boolean>,
    // Set once the first grab has been narrated.
    private val grabbedOnce: MutableState<Boolean>,
    // Set once the new-orbit line has been spoken.
    private val newOrbitNarrated: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // Holds the grabbed body across the drag callbacks; null when nothing is held.
            var grabbed: Body? = null
            fun release(b: Body) {
                // A reset takes over the bodies, so a release during one only drops the grab
                // without settling or narrating.
                if (resetting.value) { grabbed = null; grabbedId.value = null; dragging.value = false; return }
                // Settle the released body into an orbit about the attractor.
                scenario.settleIntoOrbit(b)
                // Narrate once, and only when the body lands more than 25% away from its starting
                // distance to the attractor.
                if (!newOrbitNarrated.value) {
                    val a0 = scenario.initialStateOf(scenario.attractorId)
                    val home = scenario.initialStateOf(b.id)
                    // Starting distance is measured from both bodies' initial states, not their
                    // current ones; e.g. rHome 100 narrates when rNew is below 75 or above 125.
                    val rHome = kotlin.math.hypot(home.x - a0.x, home.y - a0.y)
                    val rNew = b.distanceTo(scenario.attractor())
                    if (abs(rNew - rHome) > 0.25 * rHome) { newOrbitNarrated.value = true; narrator.speak(ScriptKey.SANDBOX_NEW_ORBIT) }
                }
                // Cleared after settling so the held state stays set until the body has its new
                // orbit.
                grabbed = null; grabbedId.value = null; dragging.value = false
            }
            // Computed once per pointer-input session, outside the gesture callbacks.
            val grabRadiusPx = with(density) { 48.dp.toPx() }
            detectDragGestures(
                onDragStart = { offset ->
                    if (resetting.value) return@detectDragGestures
                    // Grab the draggable body nearest the finger on screen, within the 48dp tolerance.
                    fun screenDistance(b: Body): Double {
                        // Distance is in screen pixels so the 48dp tolerance is independent of
                        // world scale.
                        val pos = worldToScreen(scenario, canvasSize.value, b.x, b.y); return kotlin.math.hypot((pos.x - offset.x).toDouble(), (pos.y - offset.y).toDouble())
                    }
                    val picked = scenario.bodies
                        .filter { it.id in scenario.draggableIds }
                        .minByOrNull(::screenDistance)
                        ?.takeIf { screenDistance(it) <= grabRadiusPx }
                    grabbed = picked
                    val b = grabbed ?: return@detectDragGestures
                    // Hold the body kinematic while it is dragged.
                    b.kinematic = true
                    b.lostInSpace = false
                    grabbedId.value = b.id
                    dragging.value = true; detector.markDisturbed(); SoundSynth.playWhoosh()
                    // Only the first grab is narrated.
                    if (!grabbedOnce.value) { grabbedOnce.value = true; narrator.speak(ScriptKey.SANDBOX_GRABBED) }
                },
                onDragEnd = { grabbed?.let { release(it) } },
                onDragCancel = { grabbed?.let { release(it) } },
                onDrag = { change, _ ->
                    if (resetting.value) return@detectDragGestures
                    val b = grabbed ?: return@detectDragGestures
                    val (x, y) = screenToWorld(scenario, canvasSize.value, change.position)
                    b.x = x; b.y = y; b.vx = 0.0; b.vy = 0.0
                    change.consume()
                },
            )
    }
}
