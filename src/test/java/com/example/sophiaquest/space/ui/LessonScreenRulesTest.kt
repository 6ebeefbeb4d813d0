/*
 * Checks two screen rules without drawing anything. resetSandboxScene tweens the sandbox bodies
 * home on the coroutine's frame clock, then restores their initial state and clears the trails,
 * the banner, the resetting flag and the detector's disturbance. moonGlyphSpec maps a size and an
 * illuminated fraction to the kind of Moon drawing and the shape of its terminator.
 */
package com.example.sophiaquest.space.ui

import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import com.example.sophiaquest.space.physics.Consequence
import com.example.sophiaquest.space.physics.ConsequenceDetector
import com.example.sophiaquest.space.physics.Scenarios
import com.example.sophiaquest.space.ui.lessons.MoonGlyphKind
import com.example.sophiaquest.space.ui.lessons.MoonGlyphSpec
import com.example.sophiaquest.space.ui.lessons.moonGlyphSpec
import com.example.sophiaquest.space.ui.sandbox.resetSandboxScene
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LessonScreenRulesTest {

    @Test
    fun putItBackTweensTheBodiesHomeOnTheFrameClockThenRestoresTheScene() {
        val sc = Scenarios.sunFamily()
        val earth = sc.watched()
        // The Earth is displaced, moving and flagged lost, and the detector is disturbed, so a
        // reset that left any of these behind would show up in the final checks.
        earth.x = 0.5; earth.vx = 3.0; earth.lostInSpace = true
        val detector = ConsequenceDetector(sc)
        detector.markDisturbed()
        // Each trail starts with one point so that clearing it can be seen.
        val trails = sc.bodies.associate { it.id to ArrayDeque(listOf(Offset(1f, 1f))) }
        val banner = mutableStateOf<Consequence?>(Consequence.TOO_HOT)
        val resetting = mutableStateOf(true)
        // 16 ms frames from a clock that starts at 0, as a test clock does.
        var frames = 0
        var halfwayX = 0.0
        // The clock counts frames at 16 ms each, fails if the tween runs to 200 frames, and
        // records Earth's x at frame 33, about half a second in.
        val clock = object : MonotonicFrameClock {
            override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
                check(++frames < 200) { "the tween never ends" }
                if (frames == 33) halfwayX = earth.x
                return onFrame(frames * 16_000_000L)
            }
        }
        // The clock is passed as the coroutine context, so each frame wait inside
        // resetSandboxScene is answered by it.
        runBlocking(clock) { resetSandboxScene(sc, trails, detector, banner, resetting) }

        // 64 × 16 ms = 1024 ms, the first frame at or past one second.
        assertEquals(64, frames)                     // one second of frames
        // At frame 33 the Earth lies strictly between its start at 0.5 and 1.0.
        assertTrue(halfwayX > 0.5 && halfwayX < 1.0)  // on its way home, not jumped
        for (b in sc.bodies) assertEquals(sc.initialStateOf(b.id), b.snapshot())
        assertTrue(sc.attractor().kinematic)
        assertFalse(earth.kinematic || earth.lostInSpace)
        assertTrue(trails.values.all { it.isEmpty() })
        assertNull(banner.value)
        assertFalse(resetting.value)
        assertNull(detector.evaluate(100.0))         // no disturbance left to be "fixed"
    }

    @Test
    fun moonGlyphSnapsNearNewAndFullAndTellsCrescentFromGibbous() {
        // A lit fraction of 0.005 draws nothing, and 1.2 draws a full disc at size 10.
        assertEquals(MoonGlyphKind.EMPTY, moonGlyphSpec(10f, 0.005f).kind)
        assertEquals(MoonGlyphSpec(MoonGlyphKind.FULL, 10f, false), moonGlyphSpec(10f, 1.2f))
        // A quarter lit and three quarters lit both give a half-width of 5 from size 10; the flag
        // is true for the crescent and false for the gibbous.
        assertEquals(MoonGlyphSpec(MoonGlyphKind.PARTIAL, 5f, true), moonGlyphSpec(10f, 0.25f))
        assertEquals(MoonGlyphSpec(MoonGlyphKind.PARTIAL, 5f, false), moonGlyphSpec(10f, 0.75f))
        // At half lit the terminator half-width is 0.5.
        assertEquals(0.5f, moonGlyphSpec(10f, 0.5f).terminatorHalfWidth)
    }
}
