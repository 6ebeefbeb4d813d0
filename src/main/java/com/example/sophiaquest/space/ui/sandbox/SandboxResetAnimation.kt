package com.example.sophiaquest.space.ui.sandbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset

import com.example.sophiaquest.space.physics.Consequence
import com.example.sophiaquest.space.physics.ConsequenceDetector
import com.example.sophiaquest.space.physics.Scenario

/**
 * Tweens every body from where it is back to its initial state over one second, then restores
 * the scene, clears the trails, resets the detector and the banner, and ends the reset.
 */
internal suspend fun resetSandboxScene(
        // The scene being reset.
        scenario: Scenario,
        // Trail points per body, cleared on reset.
        trails: Map<String, ArrayDeque<Offset>>,
        // Reset along with the scene.
        detector: ConsequenceDetector,
        // The consequence banner, cleared on reset.
        banner: MutableState<Consequence?>,
        // Set back to false once the reset is done.
        resetting: MutableState<Boolean>,
    ) {
        // Snapshots are taken before any body moves, so each tween starts from where the body was
        // when the reset began.
        val start = scenario.bodies.associate { it.id to it.snapshot() }
        // Hold every body kinematic while tweening from the snapshot to its initial state.
        scenario.bodies.forEach { it.kinematic = true }
        // Progress is measured from the first frame's clock, so the tween lasts about one second
        // regardless of frame rate.
        val durationMs = 1000
        val startNanos = withFrameNanos { it }
        var t = 0f
        while (t < 1f) {
            // Each iteration waits for the next frame; the loop ends on the frame where t reaches
            // 1.
            withFrameNanos { now ->
                t = ((now - startNanos) / 1_000_000f / durationMs).coerceAtMost(1f)
                // Ease-out: halfway in time, e is 0.75, so bodies slow as they near home.
                val e = 1f - (1f - t) * (1f - t) // ease-out
                scenario.bodies.forEach { b ->
                    val s = start.getValue(b.id); val home = scenario.initialStateOf(b.id)
                    b.x = s.x + (home.x - s.x) * e; b.y = s.y + (home.y - s.y) * e
                }
            }
        }
        // Restore sets the full initial state, including velocities the tween never touched, and
        // also lands any body exactly home.
        scenario.bodies.forEach { it.restore(scenario.initialStateOf(it.id)) }
        // Only the body with id "sun" stays kinematic after the reset; the others keep whatever
        // restore set.
        scenario.bodies.firstOrNull { it.id == "sun" }?.kinematic = true
        trails.values.forEach { it.clear() } // cleared in place
        // Resetting goes false last, so drag gestures stay ignored until the scene is fully
        // restored.
        detector.reset(); banner.value = null; resetting.value = false
    }
