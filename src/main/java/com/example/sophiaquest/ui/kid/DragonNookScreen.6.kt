package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.dp
import com.example.sophiaquest.data.SophiaQuestRepository
import kotlinx.coroutines.launch

private fun launchNookReload(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    repository: SophiaQuestRepository,
    view: android.view.View,
    activeDragonsState: State<List<com.example.sophiaquest.data.DragonEntity>>,
    activeDragonState: State<com.example.sophiaquest.data.DragonEntity?>,
    context: Context,
    tts: MutableState<TextToSpeech?>
) {
    coroutineScope.launch {
        repository.toggleDragonCareTester()
        view.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM)
        // The states are read only after this pause, so the speech uses their values as they stand
        // half a second after the toggle, not before it.
        kotlinx.coroutines.delay(500)
        val activeList = activeDragonsState.value
        val activeDragon = activeDragonState.value
        if (activeList.isNotEmpty()) {
            val count = activeList.size
            speak(
                context,
                tts,
                if (count == 1) "You already have a dragon, Lily! Hatch your last egg to collect more." 
                else "You are already cozy with $count dragons in your Treehouse nook!"
            )
        } else if (activeDragon == null) {
            speak(context, tts, "Your treehouse nook is empty. Fill 3 toy spots with hatched eggs to begin dragon care.")
        } else {
            // With daysAlive 5 this gives 2 days left. At 7 or more the result is zero or negative
            // and falls to the success message.
            val daysLeft = 7 - activeDragon.daysAlive
            speak(
                context, tts,
                when {
                    // Legacy is checked first, so a legacy dragon gets this line even if daysLeft
                    // is still positive.
                    activeDragon.isLegacy -> "Legacy quest completed! Your ancient dragon is cozy in your Trophy Shelf."
                    daysLeft > 0 -> "Lily, your dragon needs $daysLeft more days of active care to unlock Legacy status! Tap my favorite toy to help learn through play."
                    else -> "Care success! Your dragon is ready to acquire its Ancient Glow and join your Trophy Shelf!"
                }
            )
        }
    }
}

private fun onMascotTap(
    view: android.view.View,
    isHatched: Boolean,
    nookState: MutableState<NookState>,
    mascotJumpTrigger: MutableState<Int>,
    mascotPos: MutableState<Offset>,
    density: androidx.compose.ui.unit.Density,
    calmMode: Boolean,
    particles: androidx.compose.runtime.snapshots.SnapshotStateList<Particle>,
    context: Context,
    tts: MutableState<TextToSpeech?>
) {
    // A tap while napping does nothing at all: no jump, sound, haptic, hearts or speech.
    if (nookState.value != NookState.NAPPING) {
        // The counter only serves as a trigger. Every tap changes its value, so repeated taps each
        // register.
        mascotJumpTrigger.value++
        com.example.sophiaquest.utils.SoundSynth.playChirp()
        view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)

        // Heart burst just above the mascot
        emitParticles(
            calmMode = calmMode,
            particles = particles,
            type = ParticleType.HEART,
            x = mascotPos.value.x,
            y = mascotPos.value.y - 40.dp.toPx(density),
            count = 4
        )

        if (isHatched) {
            speak(context, tts, "Roooar! Thank you for playing in my nook, Lily!")
        } else {
            speak(context, tts, "I am still cozy in my egg! Gather more stars to help me hatch!")
        }
    }
}

private fun DrawScope.drawNookCanvas(
    chestLidAngle: Animatable<Float, *>,
    activeToy: MutableState<String>,
    toyHaloAlpha: State<Float>
) {
    val width = size.width
    val height = size.height

    // 0. Toy Halo behind dragon
    val currentToy = activeToy.value
    // Only these three toy names draw a halo. Any other value draws none.
    if (currentToy == "BALL" || currentToy == "BUBBLES" || currentToy == "DRESS_UP") {
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = toyHaloAlpha.value), Color.Transparent)
            ),
            radius = width,
            center = Offset(width / 2f, height / 2f)
        )
    }

    // 1. Chest base
    val potW = width * 0.8f
    // The chest spans 0.1w to 0.9w and 0.45h to 0.95h. At 200 x 200 that is x 20 to 180 and y 90
    // to 190.
    val potH = height * 0.5f
    val potX = width * 0.1f
    val potY = height * 0.45f
    
    // Chest body with dark outline
    drawRect(
        color = Color(0xFF8D6E63), // Brown chest body
        topLeft = Offset(potX, potY),
        size = androidx.compose.ui.geometry.Size(potW, potH)
    )
    // The outline is drawn after the fill so that it stays on top.
    drawRect(
        color = Color(0xFF5D4037),
        topLeft = Offset(potX, potY),
        size = androidx.compose.ui.geometry.Size(potW, potH),
        style = Stroke(width = 4f)
    )
    
    // Chest clasp
    drawCircle(
        color = Color(0xFFFFD700), // Gold
        radius = 6f,
        center = Offset(width * 0.5f, height * 0.55f)
    )
    
    // 2. Lid, rotated by the animated angle
    val angle = chestLidAngle.value
    // The pivot is the chest's top-left corner. The lid's bottom edge (0.3h + 0.15h) sits on the
    // chest top at angle 0 and overhangs 0.02w on each side.
    rotate(
        degrees = angle,
        pivot = Offset(potX, potY) // Rotate lid around left hinge
    ) {
        // Lid panel
        drawRect(
            color = Color(0xFFA1887F), // Light brown lid
            topLeft = Offset(width * 0.08f, height * 0.3f),
            size = androidx.compose.ui.geometry.Size(width * 0.84f, height * 0.15f)
        )
        drawRect(
            color = Color(0xFF5D4037),
            topLeft = Offset(width * 0.08f, height * 0.3f),
            size = androidx.compose.ui.geometry.Size(width * 0.84f, height * 0.15f),
            style = Stroke(width = 4f)
        )
    }
}
