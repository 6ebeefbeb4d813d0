package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.example.sophiaquest.utils.TtsSanitizer
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Shakes the value back and forth with shrinking swings, then springs it back to rest.
private fun triggerWobble(scope: CoroutineScope, anim: Animatable<Float, AnimationVector1D>) {
    // Each animateTo suspends until it finishes, so the four tweens run in order (330 ms in all)
    // before the spring. A new wobble on the same Animatable cancels the one still running.
    scope.launch {
        anim.animateTo(10f, tween(60, easing = LinearEasing))
        anim.animateTo(-10f, tween(90, easing = LinearEasing))
        anim.animateTo(6f, tween(90, easing = LinearEasing))
        anim.animateTo(-6f, tween(90, easing = LinearEasing))
        anim.animateTo(0f, spring(dampingRatio = 0.5f))
    }
}

// Speaks a random phrase for the category on roughly one call in three.
private fun speakIntermittent(phraseRandom: Random, context: Context, tts: MutableState<TextToSpeech?>, category: String) {
    // Only a draw of 0 out of 0..2 goes on, so about one call in three speaks.
    if (phraseRandom.nextInt(3) != 0) {
        return
    }
    // An unknown category gives an empty list, so nothing is spoken.
    val phrases = when (category) {
        "FEED_APPLE" -> listOf("Yummy apple!", "That is sweet and crunchy.", "Sparky likes red fruit.", "A tasty snack.")
        "FEED_BANANA" -> listOf("Giggly banana!", "A yellow banana? That's funny!", "Bleh! That was silly.")
        "NAP" -> listOf("Time to rest, cozy dragon.", "Sweet dreams, Sparky.", "Cozy sleeping time.")
        "WAKE" -> listOf("Big stretch! Hello world.", "Ready for another adventure.", "Good morning! Let's play.")
        "BUBBLES" -> listOf("Shiny bubbles floating high.", "Pop the bubbles, tap tap tap.", "Look at them drift.")
        "DRESS_UP" -> listOf("Looking fancy.", "A cool new style for Sparky.", "Sparky is all dressed up.")
        "BALL" -> listOf("A bouncy ball! Sparky loves this game.", "Bop! Let's play catch.", "Bouncing all around.")
        else -> emptyList()
    }
    if (phrases.isNotEmpty()) {
        val rawPhrase = phrases[phraseRandom.nextInt(phrases.size)]
        // Exceptions from sanitizing or speaking are swallowed here, so they do not reach the
        // caller.
        try {
            val safePhrase = TtsSanitizer.sanitize(rawPhrase)
            speak(context, tts, safePhrase)
        } catch (e: Exception) {
            // TTS errors are ignored
        }
    }
}

private fun emitParticles(calmMode: Boolean, 
    particles: SnapshotStateList<Particle>, 
    type: ParticleType, 
    x: Float, 
    y: Float, 
    count: Int, 
    overrideColor: Color? = null
) {
    // This is integer division, so in calm mode a count of 5 emits 2 particles and a count of 1
    // emits none.
    val actualCount = if (calmMode) count / 2 else count
    val random = Random()
    // The cap is checked for each particle. A burst that reaches 40 (or 20 in calm mode) keeps
    // only the particles that fit, and the rest are dropped rather than replacing older ones.
    repeat(actualCount) {
        val vx: Float
        val vy: Float
        val durationMs: Long
        val defaultColor: Color
        val size: Float

        when (type) {
            ParticleType.SPARKLE -> {
                vx = (random.nextFloat() * 160f) - 80f
                vy = (random.nextFloat() * 160f) - 80f
                durationMs = 600L
                defaultColor = Color(0xFFFFD700)
                size = 4f + random.nextFloat() * 6f
            }
            ParticleType.HEART -> {
                vx = (random.nextFloat() * 40f) - 20f
                // vy is always negative here, between -80 and -20, while vx stays within ±20.
                vy = -(20f + random.nextFloat() * 60f)
                durationMs = 1200L
                defaultColor = Color(0xFFFF4081)
                size = 6f + random.nextFloat() * 8f
            }
            ParticleType.CRUMB -> {
                vx = (random.nextFloat() * 200f) - 100f
                vy = -(50f + random.nextFloat() * 200f)
                durationMs = 400L
                defaultColor = Color(0xFFE5A65D)
                size = 3f + random.nextFloat() * 5f
            }
            ParticleType.Z -> {
                // Z particles always get a positive vx (10 to 40) and a negative vy (-50 to -10).
                vx = 10f + random.nextFloat() * 30f
                vy = -(10f + random.nextFloat() * 40f)
                durationMs = 1500L
                defaultColor = Color(0xFFB39DDB)
                size = 8f + random.nextFloat() * 10f
            }
        }

        val finalColor = overrideColor ?: defaultColor
        // Particle count is capped, lower in calm mode
        if (particles.size < if (calmMode) 20 else 40) {
            particles.add(
                Particle(
                    type = type,
                    x = x,
                    y = y,
                    vx = vx,
                    vy = vy,
                    color = finalColor,
                    createdAt = System.currentTimeMillis(),
                    durationMs = durationMs,
                    size = size
                )
            )
        }
    }
}
