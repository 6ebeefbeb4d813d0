/*
 * Builds the dragon playroom screen, where a mascot reacts to taps on a pillow, a treasure chest,
 * a food bowl, night-sky stars and floating bubbles. DragonNookScreen collects the repository
 * flows and remembers every shared state holder: animatables, flags, positions, and the particle
 * and bubble lists. It starts the per-frame physics loop and the fly-by and confetti loops, then
 * passes all of these holders to DragonNookContent. DragonNookContent lays out the layers and
 * sends clicks to top-level helpers such as tapChest, toggleNap, dragonNookFeedDragon and
 * DragonNookTapHandler, which change the shared holders inside coroutines on the screen's scope.
 * The canvases read those holders, plus a frame tick that makes them redraw every frame.
 * nookState, isFoodFlying and isBallInFlight decide which interaction may start, so one sequence
 * cannot start on top of another that conflicts with it.
 */
package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.EaseInOutQuad
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.EaseInQuad
import androidx.compose.animation.core.EaseOutQuad
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.KidDragonNook
import com.example.sophiaquest.KidDragonSky
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.ui.components.AnimatedDragonMascot
import com.example.sophiaquest.ui.components.KidBottomNavigation
import com.example.sophiaquest.utils.AppMusicManager
import com.example.sophiaquest.utils.DevLogger
import com.example.sophiaquest.utils.SoundSynth
import com.example.sophiaquest.utils.TtsSanitizer
import java.util.Calendar
import java.util.Locale
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random as KRandom
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Entry composable. It owns every piece of state that the nook's layers and helpers share, so the
 * helpers get the holders as parameters instead of creating their own.
 */
@Composable
fun DragonNookScreen(
    onNavigate: (NavKey) -> Unit,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner when there
    // is one. The factory, and so the captured repository, is used only when the ViewModel is
    // first created.
    val viewModel: DragonNookViewModel = viewModel(
        factory = viewModelFactory {
            // The initializer lambda is how viewModelFactory builds a ViewModel that needs a
            // constructor argument, here the repository.
            initializer { DragonNookViewModel(repository) }
        }
    )
    
    // Stays null until the flow emits. The code below falls back to defaults such as the name
    // "Dragon Egg" and id -1 while no dragon is loaded.
    val activeDragon = viewModel.activeDragon.collectAsState(initial = null)
    // Keeps only the dragons whose status string is exactly "GRADUATED". This list gates the Sky
    // Dragons button, the random fly-by loop and the postcards from the chest.
    val graduatedDragons = repository.allDragons
        .map { dragons -> dragons.filter { it.status == "GRADUATED" } }
        .collectAsState(initial = emptyList())
    // Context and View are needed for text-to-speech, music playback, logging and haptic feedback
    // in the helpers further down.
    val context = LocalContext.current
    // Used only for performHapticFeedback calls in the tap helpers.
    val view = LocalView.current
    // Every animation coroutine started from a click or a loop is launched in this scope, so all
    // of them are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    
    // Density is passed explicitly so non-composable helpers can turn dp values into pixels with
    // the private toPx(density) overloads.
    val density = LocalDensity.current

    // The volume is stored as text. For example, "0.5" parses to 0.5f, while a value that does not
    // parse falls back to full volume 1.0f.
    val soundVolumeStr by repository.getSettingFlow("sound_volume", "1.0").collectAsState(initial = "1.0")
    val soundVolume = soundVolumeStr.toFloatOrNull() ?: 1.0f
    // Calm mode is on only when the stored text is exactly "true", so a value like "TRUE" counts
    // as off.
    val calmModeStr by repository.getSettingFlow("calm_mode", "false").collectAsState(initial = "false")
    val calmMode = calmModeStr == "true"
    // Kept as a State object rather than a delegated value because it is handed down to the mascot
    // and to the cosmetic picker, which read it themselves.
    val activeCosmetic = repository.getSettingFlow("active_cosmetic", "NONE").collectAsState(initial = "NONE")

    // Sync volume changes while music is playing
    LaunchedEffect(soundVolume) {
        // Runs again every time the parsed volume changes, so the volume of music already playing
        // follows the setting.
        AppMusicManager.setVolume(soundVolume)
    }

    // Play ambient nook music on entry after a short delay
    LaunchedEffect(context) {
        // The effect is keyed on the context, so it runs once for this screen. The volume passed
        // to the player is the value at launch, and later changes go through the effect above.
        delay(300)
        // Starts the ambient track after the 300 ms pause.
        AppMusicManager.playNookMusic(context, soundVolume)
    }

    // Stop the music and the lullaby when leaving the Nook
    DisposableEffect(Unit) {
        // DisposableEffect needs a DisposableEffectResult, and the dispose method of the returned
        // object runs when the screen leaves composition.
        NookMusicDisposer()
    }
    
    // Day/Night Cycle
    val initialSkyTheme = remember {
        // The local hour picks the starting sky. Hours 6 to 16 give DAY and 17 to 19 give DUSK.
        // Anything else, for example 5 or 20, gives NIGHT.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // remember with no key means this is worked out once when the screen enters composition,
        // not refreshed as the clock moves on.
        when {
            hour in 6..16 -> "DAY"
            hour in 17..19 -> "DUSK"
            else -> "NIGHT"
        }
    }
    // Held in a mutable state so the three theme buttons can override the clock-based choice for
    // as long as the screen is shown.
    val skyTheme = remember { mutableStateOf(initialSkyTheme) }

    // Chest & Pillow Animations
    val pillowWobble = remember { Animatable(0f) }
    // The wobble animatables hold rotation in degrees and feed graphicsLayer rotationZ on their
    // toy. triggerWobble swings them to plus and minus 10 degrees and back to 0.
    val chestWobble = remember { Animatable(0f) }
    val fruitWobble = remember { Animatable(0f) }
    // Lid rotation in degrees. 0 is closed, and tapChest animates it to -70 to open and back to 0
    // to close. drawTreasureChest reads it on every draw.
    val chestLidAngle = remember { Animatable(0f) }
    // tapChest sets this to true when the chest opens and to false when it closes. The drawing
    // follows chestLidAngle instead.
    val chestOpen = remember { mutableStateOf(false) }

    // Idle Toys Animations
    val infiniteTransition = rememberInfiniteTransition(label = "IdleToys")
    // Shared by all three toys. The scale goes from 1 to 1.04 in 2 s and back again, so one full
    // breath takes 4 s.
    val toyBreatheScale = infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.04f,
        animationSpec = infiniteRepeatable(animation = tween(2000, easing = EaseInOutSine), repeatMode = RepeatMode.Reverse),
        label = "ToyBreathe"
    )
    // Halo strength goes from 0 to 0.3 and back every 3 s. Each toy draws its halo only while that
    // toy is active.
    val toyHaloAlpha = infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 0.3f,
        animationSpec = infiniteRepeatable(animation = tween(1500, easing = EaseInOutSine), repeatMode = RepeatMode.Reverse),
        label = "ToyHalo"
    )
    
    // Mascot Animation States
    val dragonOffsetX = remember { Animatable(0f) }
    // The dragon offsets are in dp, because Modifier.offset takes them as .dp. Negative Y moves
    // the dragon up. Code that mixes them with pixel positions multiplies them by density first.
    val dragonOffsetY = remember { Animatable(0f) }
    // A scale of 1 is normal size. The nap and wake sequences squash and stretch the dragon away
    // from 1 and back.
    val dragonScaleX = remember { Animatable(1f) }
    val dragonScaleY = remember { Animatable(1f) }
    // Rotation in degrees. The nap sequence spins the dragon to 360 and then snaps it back to 0.
    val dragonRotation = remember { Animatable(0f) }
    // The mood text is passed to the mascot. The values set in this screen are IDLE, GIGGLE,
    // OPEN_MOUTH, STRETCH, SLEEPING and BLEH.
    val dragonMood = remember { mutableStateOf("IDLE") }
    // A counter passed as the mascot's jumpTrigger. Only its changes matter, so each increment
    // asks for one jump.
    val mascotJumpTrigger = remember { mutableStateOf(0) }
    // The values used here are IDLE, NAPPING, TOY_ACTIVE and FEEDING. tapChest and the feeding and
    // nap helpers check it before they start anything.
    val nookState = remember { mutableStateOf(NookState.IDLE) }
    // The toy names used here are NONE, BALL, BUBBLES, DRESS_UP and FEEDING. The tap handler, the
    // shadows, the halos and the dress-up card all branch on this value.
    val activeToy = remember { mutableStateOf("NONE") }
    
    // Graduation Ceremony states
    val preparedGraduationIdStr by repository.getSettingFlow("prepare_graduation_id", "").collectAsState(initial = "")
    // While this is true the dark ceremony overlay covers the nook. Step 1 shows the pep-talk
    // card, and step 2 runs the confetti loop.
    val isGraduationCeremonyRunning = remember { mutableStateOf(false) }
    // Reset to 1 each time a ceremony begins.
    val graduationStep = remember { mutableStateOf(1) }

    // Set to -1 when no dragon is loaded, so the graduation check below compares the prepared id
    // against "-1".
    val activeDragonId = activeDragon.value?.id ?: -1L

    // Watch for prepared graduation ID
    LaunchedEffect(preparedGraduationIdStr, activeDragonId) {
        // The ceremony starts only when the stored id equals the active dragon's id as text, for
        // example "7" against 7L. The running check stops a repeated emission from resetting a
        // ceremony that is already under way back to step 1.
        if (preparedGraduationIdStr.isNotEmpty() && preparedGraduationIdStr == activeDragonId.toString() && !isGraduationCeremonyRunning.value) {
            isGraduationCeremonyRunning.value = true
            graduationStep.value = 1
        }
    }

    // Geometry positions
    val layoutCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Size of the root box in pixels, written by onGloballyPositioned. It is 0 until the first
    // layout, so users of it fall back to 800 by 600.
    val parentWidth = remember { mutableStateOf(0f) }
    val parentHeight = remember { mutableStateOf(0f) }
    // Star positions are worked out again only when the parent size changes. Seed 42 gives the
    // same layout for the same size. x covers 5 to 95 percent of the width and y covers 5 to 30
    // percent of the height. For example, with width 1000 and a random value of 0.5, x = (0.45 +
    // 0.05) × 1000 = 500.
    val skyStarPositions = remember(parentWidth.value, parentHeight.value) {
        val random = Random(42)
        // Exactly 100 positions exist, so at most 100 stars can ever be drawn or tapped, however
        // many sky stars the dragon has.
        List(100) {
            Offset(
                x = (random.nextFloat() * 0.9f + 0.05f) * if (parentWidth.value > 0) parentWidth.value else 800f,
                y = (random.nextFloat() * 0.25f + 0.05f) * if (parentHeight.value > 0) parentHeight.value else 600f
            )
        }
    }
    // Holds the stars joined by the player. The tap handler stores each pair with the smaller
    // index first and never adds the same pair twice.
    val customConnections = remember { mutableStateListOf<Pair<Int, Int>>() }
    // Null when no star is selected. The tap handler toggles it, and the backdrop draws the
    // selected star larger and tinted.
    val selectedStarIndex = remember { mutableStateOf<Int?>(null) }
    // The toy and mascot centers are in the root box's pixel coordinates. They stay at Offset.Zero
    // until the first layout, and drawShadow skips a zero position.
    val bowlPos = remember { mutableStateOf(Offset.Zero) }
    val chestPos = remember { mutableStateOf(Offset.Zero) }
    val pillowPos = remember { mutableStateOf(Offset.Zero) }
    // This is the center of the unshifted 240 dp mascot box. Animations add the dragon offsets
    // themselves when they need the shifted dragon.
    val mascotPos = remember { mutableStateOf(Offset.Zero) }

    // Dragon's mouth global position
    val mouthPos = remember {
        // derivedStateOf recomputes only when the parent size or the mascot position changes. It
        // ignores the dragon offsets, so bubbles start from the unshifted mouth.
        derivedStateOf {
            // Worked example: a 1000 by 1600 parent gives s = 280 and br = 67.2, so the mouth sits
            // about 168 px above the mascot center.
            val s = min(parentWidth.value, parentHeight.value) * 0.28f
            val br = s * 0.24f
            val cx = mascotPos.value.x + 0f
            val cy = mascotPos.value.y + 0f
            Offset(cx, cy + -br * 2.5f) // mouth is ~2.5*baseRadius above center
        }
    }

    // Food flying animation states
    val isFoodFlying = remember { mutableStateOf(false) }
    // APPLE or BANANA, chosen for each feeding. foodX and foodY hold the flying fruit's pixel
    // position while isFoodFlying is true.
    val foodType = remember { mutableStateOf("APPLE") }
    val foodX = remember { mutableStateOf(0f) }
    val foodY = remember { mutableStateOf(0f) }

    // Ball bounce state
    val isBallInFlight = remember { mutableStateOf(false) }
    // ballX and ballY hold the ball's drawn center in pixels. ballRestX and ballRestY hold the
    // spot where it settles after each flight, and the scale values squash and stretch it.
    val ballX = remember { mutableStateOf(0f) }
    val ballY = remember { mutableStateOf(0f) }
    val ballScaleX = remember { mutableStateOf(1f) }
    val ballScaleY = remember { mutableStateOf(1f) }
    // Set by playBallPopOut to 80 dp right of the mascot, at the chest's height. Later rallies
    // return the ball to this spot.
    val ballRestX = remember { mutableStateOf(0f) }
    val ballRestY = remember { mutableStateOf(0f) }
    // Default colors. Every pop-out from the chest replaces both with a new random pair of
    // different colors.
    val ballPrimaryColor = remember { mutableStateOf(Color(0xFF2196F3)) }
    val ballSecondaryColor = remember { mutableStateOf(Color(0xFFFFEB3B)) }

    // Butterfly flutter states
    val isButterflyActive = remember { mutableStateOf(false) }
    // The butterfly's pixel position, drawn only while isButterflyActive is true.
    val butterflyX = remember { mutableStateOf(0f) }
    val butterflyY = remember { mutableStateOf(0f) }

    // Random Fly-by states
    val isFlyByActive = remember { mutableStateOf(false) }
    // Starts 200 px left of the screen so a fly-by enters from outside the view.
    val flyByX = remember { Animatable(-200f) }
    // Vertical pixel position of the fly-by, chosen again for each pass.
    val flyByY = remember { mutableStateOf(100f) }
    // The emoji text drawn for the fly-by, set to an element emoji followed by a dragon.
    val flyByEmoji = remember { mutableStateOf("🐉") }
    
    // Postcard feature states
    val activePostcardDragon = remember { mutableStateOf<DragonHatchProgress?>(null) }
    // A pending postcard shows a seal above the chest. This flag opens the dialog when the seal is
    // tapped, and the dialog shows only while both are set.
    val showPostcardDialog = remember { mutableStateOf(false) }

    // Particle system
    val particles = remember { mutableStateListOf<Particle>() }

    // Bubble system for water bowl
    val activeBubbles = remember { mutableStateListOf<Bubble>() }

    // Per-frame tick
    val frameTick = remember { mutableStateOf(0L) }

    // Single-loop physics update: particles + bubbles in one withFrameMillis loop
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition and cancels this effect. withFrameMillis
        // suspends until the next frame, so the loop body runs once per frame.
        while (true) {
            withFrameMillis { frameTimeMs ->
                frameTick.value = frameTimeMs
                // Particle lifetimes and bubble sway use the wall clock. The frame time is stored
                // only so that canvases reading frameTick redraw.
                val now = System.currentTimeMillis()
                // Motion per frame is velocity × 0.016, whatever the real gap between frames. For
                // example, vx = 80 moves a particle 1.28 px each frame.
                val dt = 0.016f // ~60fps

                // Update particles
                val iter = particles.iterator()
                // Removing through the iterator lets particles be dropped during the same pass
                // without skipping any entries.
                while (iter.hasNext()) {
                    val p = iter.next()
                    val elapsed = now - p.spawnTime
                    // A particle expires once its age reaches its duration. For example, a 600 ms
                    // sparkle is removed on the first frame at or after 600 ms.
                    if (elapsed >= p.durationMs) {
                        iter.remove()
                    } else {
                        p.x += p.vx * dt
                        p.y += p.vy * dt
                        // A linear fade. A 600 ms sparkle that is 150 ms old has alpha 1 − 150/600
                        // = 0.75.
                        p.alpha = (1f - elapsed.toFloat() / p.durationMs).coerceIn(0f, 1f)
                    }
                }

                // Update bubbles
                val bIter = activeBubbles.iterator()
                while (bIter.hasNext()) {
                    val b = bIter.next()
                    // Bubbles marked popped by a tap are removed on the next frame and are never
                    // moved again.
                    if (b.isPopped) {
                        bIter.remove()
                    } else {
                        // The bubble rises at speed px per second, scaled by the fixed frame step.
                        b.y -= b.speed * dt
                        val elapsed = (now - b.spawnTime) / 1000f
                        // Sideways sway. The phase comes from seconds since the burst, and each
                        // frame adds at most 0.8 px to the left or right.
                        b.x += sin(b.sinSpeed * elapsed + b.sinOffset) * 0.8f
                        // A bubble is removed once it is two radii above the top edge. For
                        // example, with radius 20 it goes once y < −40.
                        if (b.y < -b.radius * 2) bIter.remove()
                    }
                }
            }
        }
    }

    // Set to the current time each time the player starts a toy, feeding, nap or ball rally.
    val lastInteractionTime = remember { mutableStateOf(System.currentTimeMillis()) }
    
    // TTS for icon descriptions
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    
    // The engine is created once. The init callback runs later, and the language is set to the
    // device default only when setup succeeds.
    LaunchedEffect(Unit) {
        // speak() reads this holder, so calls made before it is filled do nothing.
        tts.value = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts.value?.setLanguage(Locale.getDefault())
            }
        }
    }
    
    // Shuts the engine down when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            tts.value?.shutdown()
        }
    }
    
    // One shared Random decides both the one-in-three chance of speaking and which phrase is
    // chosen.
    val phraseRandom = remember { Random() }

    // Graduation particle confetti loop
    LaunchedEffect(isGraduationCeremonyRunning.value, graduationStep.value) {
        if (isGraduationCeremonyRunning.value && graduationStep.value == 2) {
            var tick = 0
            val confettiColors = listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Magenta)
            // Every 30 ms, or about 33 times a second, this emits 2 sparkles, or 1 in calm mode.
            // The particle cap limits how many are on screen at once.
            while (isGraduationCeremonyRunning.value && graduationStep.value == 2) {
                // Emit confetti just above the mascot's current position
                val rx = mascotPos.value.x + dragonOffsetX.value.dp.toPx(density)
                val ry = mascotPos.value.y + dragonOffsetY.value.dp.toPx(density) - 40.dp.toPx(density)
                // The color cycles through the five colors: tick 0 is red, tick 4 is magenta, and
                // tick 5 is red again.
                emitParticles(calmMode, particles, ParticleType.SPARKLE, rx, ry, 2, confettiColors[tick % confettiColors.size])
                tick++
                delay(30)
            }
        }
    }

    // Random Fly-by loop
    LaunchedEffect(graduatedDragons.value) {
        // The first roll happens 30 s after entry. The key compares lists with equals, so a change
        // in the graduated list restarts this wait.
        delay(30000)
        while (true) {
            // Every 30 s, a fly-by starts on a one-in-three roll, and only when graduated dragons
            // exist, no fly-by is running and the nook is IDLE.
            if (graduatedDragons.value.isNotEmpty() && !isFlyByActive.value && nookState.value == NookState.IDLE && KRandom.nextInt(3) == 0) {
                val randomDragon = graduatedDragons.value.random(KRandom)
                // Determine emoji based on dragon type
                val emoji = when {
                    // Checks go in order and the first match wins, so a type containing both
                    // "Fire" and "Water" gets fire. Types matching none of them get the leaf
                    // emoji.
                    randomDragon.dragonType.contains("Fire", true) -> "🔥"
                    randomDragon.dragonType.contains("Water", true) -> "💧"
                    randomDragon.dragonType.contains("Wind", true) -> "🌪️"
                    randomDragon.dragonType.contains("Light", true) -> "✨"
                    else -> "🌿"
                }
                // Shown as the element emoji followed by a dragon emoji.
                flyByEmoji.value = "${emoji}🐉"
                // The fly-by height is 5 to 30 percent of the parent height, or of 600 px before
                // the first layout.
                flyByY.value = (KRandom.nextFloat() * 0.25f + 0.05f) * (if (parentHeight.value > 0) parentHeight.value else 600f)
                // Set before launching so the next 30 s check sees a fly-by under way and does not
                // start another.
                isFlyByActive.value = true
                // Launched apart from the loop so the 8 s crossing does not hold up the loop's 30
                // s timer.
                scope.launch {
                    // Moves the emoji back to its start just left of the screen.
                    flyByX.snapTo(-200f)
                    // In calm mode the 15-sparkle entry burst is skipped entirely.
                    if (!calmMode) {
                        emitParticles(calmMode, particles, ParticleType.SPARKLE, flyByX.value, flyByY.value, 15, Color.White)
                    }
                    // A linear crossing from −200 px to 200 px past the right edge in 8 s. The
                    // flag is cleared only when the crossing ends.
                    flyByX.animateTo(parentWidth.value + 200f, tween(8000, easing = LinearEasing))
                    isFlyByActive.value = false
                }
            }
            delay(30000)
        }
    }

    // DUSK and NIGHT have their own gradients, and any other theme value uses the day colors.
    val skyColors = when (skyTheme.value) {
        "DUSK" -> listOf(Color(0xFFE65100), Color(0xFFFFB74D), Color(0xFF6A1B9A))
        "NIGHT" -> listOf(Color(0xFF0D1B2A), Color(0xFF1B263B), Color(0xFF0F172A))
        else -> listOf(Color(0xFF80DEEA), Color(0xFFB2EBF2), Color(0xFFE0F7FA))
    }
    
    // The floor gradient follows the same theme choice as the sky.
    val floorBrush = when (skyTheme.value) {
        "DUSK" -> Brush.verticalGradient(listOf(Color(0xFF5D4037), Color(0xFF3E2723)))
        "NIGHT" -> Brush.verticalGradient(listOf(Color(0xFF3F51B5), Color(0xFF1A237E)))
        else -> Brush.verticalGradient(listOf(Color(0xFFFFF176), Color(0xFFFBC02D)))
    }

    // The switch button appears only when this list has more than one dragon, and
    // MeetNextDragonAction walks through it.
    val activeDragons = viewModel.activeDragons.collectAsState(initial = emptyList())
    
    // When no dragon is loaded yet these defaults show an unhatched egg at stage EGG with no sky
    // stars.
    val dragonName = activeDragon.value?.dragonName ?: "Dragon Egg"
    val dragonType = activeDragon.value?.dragonType ?: "Egg"
    val isHatched = activeDragon.value?.isHatched ?: false
    val stage = activeDragon.value?.stage ?: "EGG"
    val skyStarsCount = activeDragon.value?.skyStarsCount ?: 0
    
    val earnedStars = activeDragon.value?.earnedStars ?: 0
    // The progress bar value. For example, 7 of 10 stars gives 0.7, while 15 of 10 is capped at 1.
    val requiredStars = activeDragon.value?.requiredStars ?: 10
    val progressPercent = (earnedStars.toFloat() / requiredStars).coerceIn(0f, 1f)

    repository.isDragonLayerEnabled().collectAsState(initial = false)
    // Both flags go to the bottom navigation to decide which tabs it shows.
    val moneyEnabled = repository.isMoneyLayerEnabled().collectAsState(initial = false)
    val spaceEnabled = repository.isModuleEnabled("space").collectAsState(initial = false)
    
    // The bottom bar lives in the Scaffold slot, and the nook content receives the Scaffold
    // padding so it is not drawn under the bar.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            DragonNookBottomBar(onNavigate, context, moneyEnabled, spaceEnabled, tts)
        }
    ) { paddingValues ->
        DragonNookContent(
            activeBubbles, skyStarsCount, customConnections, skyStarPositions, density, view, calmMode, scope,
            layoutCoordinates, parentWidth, parentHeight, isBallInFlight, ballX, ballY, skyTheme, selectedStarIndex,
            particles, activeToy, lastInteractionTime, mascotPos, dragonMood, mascotJumpTrigger, ballRestX, ballRestY,
            ballScaleY, ballScaleX, skyColors, floorBrush, dragonOffsetY, dragonOffsetX, flyByX, dragonScaleY,
            repository, activeDragonId, dragonScaleX, dragonName, context, frameTick, chestPos, bowlPos, pillowPos,
            nookState, onNavigate, activeDragons, activeDragon, graduatedDragons, tts, dragonRotation, dragonType,
            isHatched, progressPercent, stage, activeCosmetic, pillowWobble, toyBreatheScale, phraseRandom, chestWobble,
            chestLidAngle, fruitWobble, isFoodFlying, toyHaloAlpha, activePostcardDragon, chestOpen, ballPrimaryColor,
            ballSecondaryColor, mouthPos, foodType, foodX, foodY, isFlyByActive, flyByY, isButterflyActive, butterflyX,
            butterflyY, isGraduationCeremonyRunning, graduationStep, flyByEmoji, showPostcardDialog, paddingValues
        )
    }
}

// Scaffold body of the dragon nook: the sky backdrop, the header buttons, the mascot,
// the toy row and the overlays drawn above them.
@Composable
internal fun DragonNookContent(
    activeBubbles: SnapshotStateList<Bubble>,
    skyStarsCount: Int,
    customConnections: SnapshotStateList<Pair<Int, Int>>,
    skyStarPositions: List<Offset>,
    density: Density,
    view: View,
    calmMode: Boolean,
    coroutineScope: CoroutineScope,
    layoutCoordinates: MutableState<LayoutCoordinates?>,
    parentWidth: MutableState<Float>,
    parentHeight: MutableState<Float>,
    isBallInFlight: MutableState<Boolean>,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    skyTheme: MutableState<String>,
    selectedStarIndex: MutableState<Int?>,
    particles: SnapshotStateList<Particle>,
    activeToy: MutableState<String>,
    lastInteractionTime: MutableState<Long>,
    mascotPos: MutableState<Offset>,
    dragonMood: MutableState<String>,
    mascotJumpTrigger: MutableState<Int>,
    ballRestX: MutableState<Float>,
    ballRestY: MutableState<Float>,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>,
    skyColors: List<Color>,
    floorBrush: Brush,
    dragonOffsetY: Animatable<Float, AnimationVector1D>,
    dragonOffsetX: Animatable<Float, AnimationVector1D>,
    flyByX: Animatable<Float, AnimationVector1D>,
    dragonScaleY: Animatable<Float, AnimationVector1D>,
    repository: SophiaQuestRepository,
    activeDragonId: Long,
    dragonScaleX: Animatable<Float, AnimationVector1D>,
    dragonName: String,
    context: Context,
    frameTick: MutableState<Long>,
    chestPos: MutableState<Offset>,
    bowlPos: MutableState<Offset>,
    pillowPos: MutableState<Offset>,
    nookState: MutableState<NookState>,
    onNavigate: (NavKey) -> Unit,
    activeDragonsState: State<List<DragonHatchProgress>>,
    activeDragonState: State<DragonHatchProgress?>,
    graduatedDragonsState: State<List<DragonHatchProgress>>,
    tts: MutableState<TextToSpeech?>,
    dragonRotation: Animatable<Float, AnimationVector1D>,
    dragonType: String,
    isHatched: Boolean,
    progressPercent: Float,
    stage: String,
    activeCosmetic: State<String>,
    pillowWobble: Animatable<Float, AnimationVector1D>,
    toyBreatheScale: State<Float>,
    phraseRandom: Random,
    chestWobble: Animatable<Float, AnimationVector1D>,
    chestLidAngle: Animatable<Float, AnimationVector1D>,
    fruitWobble: Animatable<Float, AnimationVector1D>,
    isFoodFlying: MutableState<Boolean>,
    toyHaloAlpha: State<Float>,
    activePostcardDragon: MutableState<DragonHatchProgress?>,
    chestOpen: MutableState<Boolean>,
    ballPrimaryColor: MutableState<Color>,
    ballSecondaryColor: MutableState<Color>,
    mouthPos: State<Offset>,
    foodType: MutableState<String>,
    foodX: MutableState<Float>,
    foodY: MutableState<Float>,
    isFlyByActive: MutableState<Boolean>,
    flyByY: MutableState<Float>,
    isButterflyActive: MutableState<Boolean>,
    butterflyX: MutableState<Float>,
    butterflyY: MutableState<Float>,
    isGraduationCeremonyRunning: MutableState<Boolean>,
    graduationStep: MutableState<Int>,
    flyByEmoji: MutableState<String>,
    showPostcardDialog: MutableState<Boolean>,
    padding: PaddingValues
) {
    // The root box records its own layout coordinates, which every toy and the mascot use to turn
    // their positions into this box's space. It also hosts the tap detector for stars, bubbles and
    // the ball.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .onGloballyPositioned { coords ->
                layoutCoordinates.value = coords
                // The size in pixels. A change here also regenerates the star positions in the
                // screen above.
                parentWidth.value = coords.size.width.toFloat()
                parentHeight.value = coords.size.height.toFloat()
            }
            .pointerInput(
                activeBubbles,
                isBallInFlight.value,
                ballX.value,
                ballY.value,
                skyTheme.value,
                skyStarsCount,
                selectedStarIndex.value,
                customConnections
            ) {
                // pointerInput restarts its block when one of the listed keys changes, which
                // builds a new handler with fresh copies of plain values such as skyStarsCount.
                // The invoke extension then runs the tap loop in this pointer scope.
                with(DragonNookTapHandler(
                    skyStarsCount, skyStarPositions, view, customConnections, activeBubbles, skyTheme, density,
                    selectedStarIndex, calmMode, particles, activeToy, isBallInFlight, ballX, ballY, coroutineScope,
                    lastInteractionTime, mascotPos, dragonMood, mascotJumpTrigger, ballRestX, ballRestY, ballScaleY,
                    ballScaleX
                )) { invoke() }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // LAYER 1: The Painted Backgrounds
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Reading frameTick.value inside the Canvas makes the backdrop redraw on every frame,
            // which keeps clouds, twinkles and shadows moving.
            drawNookBackdrop(
                calmMode, skyColors, skyStarsCount, skyStarPositions, customConnections, floorBrush, dragonOffsetY,
                dragonOffsetX, frameTick.value, skyTheme.value, density, selectedStarIndex.value, chestPos.value,
                activeToy.value, bowlPos.value, pillowPos.value, nookState.value, mascotPos.value, ballRestY.value,
                ballY.value, ballScaleX.value, ballX.value
            )
        }

        // LAYER 2: Top Interface (Title, Dragon Buttons and Day/Dusk/Night Buttons)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // The header row: the title on the left and the round buttons on the right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the title take whatever space the buttons leave.
                Column(modifier = Modifier.weight(1f)) {
                    // White text at night stays readable against the dark sky.
                    Text(
                        text = "Dragon Play Nook",
                        color = if (skyTheme.value == "NIGHT") Color.White else MaterialTheme.colorScheme.onBackground,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sky Dragons Button
                    if (graduatedDragonsState.value.isNotEmpty()) {
                        // Goes to the Sky Dragons screen. It is shown only when there is at least
                        // one graduated dragon.
                        IconButton(
                            onClick = {
                                SoundSynth.playChirp()
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onNavigate(KidDragonSky)
                            },
                            modifier = Modifier.background(Color.White.copy(alpha = 0.25f), CircleShape).size(40.dp)
                        ) {
                            // The content description is what accessibility services read out for
                            // this button.
                            Icon(Icons.Default.Home, contentDescription = "Sky Dragons", tint = Color.White)
                        }
                    }
                    // Switch Dragon Button
                    if (activeDragonsState.value.size > 1) {
                        // Shown only when there is more than one active dragon to switch between.
                        IconButton(
                            onClick = {
                                coroutineScope.launch {
                                    // invoke() is a suspend function, so the click launches it in
                                    // the screen scope.
                                    MeetNextDragonAction(
                                        repository, view, activeDragonsState, activeDragonState, context, tts
                                    ).invoke()
                                }
                            },
                            modifier = Modifier.background(Color.White.copy(alpha = 0.25f), CircleShape).size(40.dp)
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = "Switch Dragon", tint = Color.White)
                        }
                    }
                    // The theme picker has one button per sky. Each button sets the theme, plays a
                    // pop and speaks a short line.
                    Row(
                        modifier = Modifier
                            .background(Color.White.copy(alpha = 0.25f), RoundedCornerShape(20.dp))
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Marked selected while its theme is showing. Picking a theme also changes
                        // the sky colors, the floor and which sky objects are drawn.
                        ThemeButton("☀️", skyTheme.value == "DAY") {
                            skyTheme.value = "DAY"
                            SoundSynth.playPop()
                            speak(context, tts, "Good morning playroom!")
                        }
                        ThemeButton("🌅", skyTheme.value == "DUSK") {
                            skyTheme.value = "DUSK"
                            SoundSynth.playPop()
                            speak(context, tts, "Sunset magic!")
                        }
                        ThemeButton("🌙", skyTheme.value == "NIGHT") {
                            skyTheme.value = "NIGHT"
                            SoundSynth.playPop()
                            speak(context, tts, "Time to sleep, sweet dragon.")
                        }
                    }
                }
            }

            // LAYER 3: The Baby Dragon / EGG Mascot in the center
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = BiasAlignment(0f, 0.75f) // Centered horizontally, in the lower part
            ) {
                // Mascot box; its center is tracked as the mascot position
                Box(
                    modifier = Modifier
                        .size(240.dp)
                        .onGloballyPositioned { coords ->
                            layoutCoordinates.value.let { parentCoords ->
                                if (parentCoords != null) {
                                    // Converts the center of the 240 dp box into the root box's
                                    // coordinates. It is skipped until the root coordinates exist,
                                    // and it ignores the dragon offsets applied inside.
                                    mascotPos.value = parentCoords.localPositionOf(coords, Offset(coords.size.width / 2f, coords.size.height / 2f))
                                }
                            }
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    // The mascot draws itself. This screen supplies its offsets, scale, rotation,
                    // mood, cosmetic and a jump counter, and sends its taps to onMascotTap.
                    AnimatedDragonMascot(
                        dragonName = dragonName,
                        dragonType = dragonType,
                        isHatched = isHatched,
                        progressPercent = progressPercent,
                        jumpTrigger = mascotJumpTrigger.value,
                        onTap = {
                            onMascotTap(
                                view, isHatched, nookState, mascotJumpTrigger, mascotPos, density, calmMode,
                                particles, context, tts
                            )
                        },
                        modifier = Modifier
                            .size(240.dp)
                            .offset(x = dragonOffsetX.value.dp, y = dragonOffsetY.value.dp)
                            .graphicsLayer {
                                // graphicsLayer scale and rotation change only how the dragon is
                                // drawn, not its layout, so mascotPos stays the same while the
                                // dragon stretches or spins.
                                scaleX = dragonScaleX.value
                                scaleY = dragonScaleY.value
                                rotationZ = dragonRotation.value
                            },
                        calmMode = calmMode,
                        mood = dragonMood.value,
                        cosmetic = activeCosmetic.value,
                        stage = stage
                    )
                }
            }

            // LAYER 4: The "Toy Box" Row in playroom ground
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.Bottom
            ) {
                // Custom Toy 1: The Plush Pillow Slot
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .onGloballyPositioned { coords ->
                            layoutCoordinates.value.let { parentCoords ->
                                if (parentCoords != null) {
                                    // The pillow center in root coordinates, used for its shadow
                                    // and as the nap target.
                                    pillowPos.value = parentCoords.localPositionOf(coords, Offset(coords.size.width / 2f, coords.size.height / 2f))
                                }
                            }
                        }
                        .graphicsLayer {
                            // Wobble rotation and breathing scale are applied in the same layer,
                            // so the pillow shakes and pulses together.
                            rotationZ = pillowWobble.value
                            scaleX = toyBreatheScale.value
                            scaleY = toyBreatheScale.value
                        }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // The nap toggle. toggleNap itself ignores the tap while food or the
                            // ball is in flight.
                            toggleNap(
                                coroutineScope, pillowWobble, isFoodFlying, isBallInFlight, lastInteractionTime,
                                nookState, view, dragonScaleY, dragonMood, dragonScaleX, phraseRandom, context, tts,
                                dragonOffsetX, dragonOffsetY, dragonRotation, pillowPos, mascotPos, density
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The pillow is drawn in the 76 dp box's own coordinates, so w and h are the
                    // box size in pixels.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height

                        // Soft glow while the dragon naps
                        if (nookState.value == NookState.NAPPING) {
                            // The glow radius equals the box width, twice its half-width, so the
                            // halo spreads past the pillow's edges.
                            drawCircle(
                                brush = Brush.radialGradient(
                                    listOf(Color.White.copy(alpha = toyHaloAlpha.value), Color.Transparent)
                                ),
                                radius = w,
                                center = Offset(w / 2f, h / 2f)
                            )
                        }

                        // Puffy pillow outline
                        val pillowPath = Path()
                        // Four quadratic curves join the corners at 10 and 90 percent of the
                        // width. Their control points bulge out past the edges to give a puffy
                        // outline.
                        pillowPath.moveTo(w * 0.1f, h * 0.3f)
                        pillowPath.quadraticTo(w * 0.5f, 0.15f * h, w * 0.9f, h * 0.3f)
                        pillowPath.quadraticTo(0.95f * w, h * 0.5f, 0.9f * w, h * 0.7f)
                        pillowPath.quadraticTo(w * 0.5f, 0.85f * h, w * 0.1f, 0.7f * h)
                        pillowPath.quadraticTo(0.05f * w, h * 0.5f, 0.1f * w, 0.3f * h)
                        pillowPath.close()
                        // The path is filled first and then stroked, so the 4 px outline sits on
                        // top of the fill.
                        drawPath(path = pillowPath, color = Color(0xFFFF8A80))
                        drawPath(path = pillowPath, color = Color(0xFFD32F2F), style = Stroke(width = 4f))

                        // Seam across the middle with a button
                        drawLine(
                            color = Color(0xFFD32F2F),
                            start = Offset(0.2f * w, h * 0.45f),
                            end = Offset(0.8f * w, h * 0.45f),
                            strokeWidth = 3f,
                            cap = StrokeCap.Round
                        )
                        // The button sits at the middle of the seam line.
                        drawCircle(color = Color.White, radius = 5f, center = Offset(w * 0.5f, 0.45f * h))
                    }
                }

                // Toy Box: The Treasure Chest
                Box(
                    modifier = Modifier
                        .size(86.dp)
                        .onGloballyPositioned { coords ->
                            layoutCoordinates.value.let { parentCoords ->
                                if (parentCoords != null) {
                                    // The chest center in root coordinates, used for the ball
                                    // launch, the lid sparkles, the postcard seal and the chest
                                    // shadow.
                                    chestPos.value = parentCoords.localPositionOf(coords, Offset(coords.size.width / 2f, coords.size.height / 2f))
                                }
                            }
                        }
                        .graphicsLayer {
                            rotationZ = chestWobble.value
                            scaleX = toyBreatheScale.value
                            scaleY = toyBreatheScale.value
                        }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // tapChest moves the chest through its toy cycle and opens or closes
                            // the lid.
                            tapChest(
                                chestWobble, coroutineScope, nookState, isFoodFlying, lastInteractionTime, activeToy,
                                graduatedDragonsState, activePostcardDragon, context, tts, chestOpen, chestLidAngle,
                                chestPos, density, calmMode, particles, phraseRandom, ballPrimaryColor,
                                ballSecondaryColor, isBallInFlight, mascotPos, ballRestX, ballRestY, ballX, ballY,
                                view, ballScaleY, ballScaleX, dragonMood, mascotJumpTrigger, activeBubbles, mouthPos
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // The chest, its lid and its halo are drawn by drawTreasureChest from the
                        // lid angle and the active toy.
                        drawTreasureChest(chestLidAngle, activeToy, toyHaloAlpha)
                    }
                }

                // Toy Box: The Food Bowl
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .onGloballyPositioned { coords ->
                            layoutCoordinates.value.let { parentCoords ->
                                if (parentCoords != null) {
                                    // The bowl center in root coordinates, the starting point for
                                    // a fed fruit's flight.
                                    bowlPos.value = parentCoords.localPositionOf(coords, Offset(coords.size.width / 2f, coords.size.height / 2f))
                                }
                            }
                        }
                        .graphicsLayer {
                            rotationZ = fruitWobble.value
                            scaleX = toyBreatheScale.value
                            scaleY = toyBreatheScale.value
                        }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // The feeding sequence. dragonNookFeedDragon ignores the tap while
                            // napping or while a fruit is already flying.
                            dragonNookFeedDragon(
                                fruitWobble, coroutineScope, nookState, isFoodFlying, lastInteractionTime, foodType,
                                dragonOffsetX, dragonOffsetY, calmMode, view, dragonRotation, bowlPos, mascotPos,
                                density, foodX, foodY, dragonMood, particles, phraseRandom, context, tts,
                                mascotJumpTrigger, activeToy
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The bowl picture is drawn in the box's own coordinates: three apples and a
                    // bowl in front of them.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height

                        // Soft glow while feeding
                        if (activeToy.value == "FEEDING") {
                            // The halo shows only while activeToy is FEEDING, which lasts for the
                            // fruit's flight.
                            drawCircle(
                                brush = Brush.radialGradient(
                                    listOf(Color.White.copy(alpha = toyHaloAlpha.value), Color.Transparent)
                                ),
                                radius = w,
                                center = Offset(w / 2f, h / 2f)
                            )
                        }

                        // Three apples with stems
                        drawCircle(color = Color(0xFFE57373), radius = w * 0.18f, center = Offset(0.35f * w, 0.45f * h))
                        // Each stem starts at the top of its apple, 0.18 × w above the apple's
                        // center, and leans a little sideways.
                        drawLine(
                            color = Color(0xFF795548),
                            start = Offset(0.35f * w, 0.27f * h),
                            end = Offset(0.38f * w, 0.2f * h),
                            strokeWidth = 3f
                        )
                        drawCircle(color = Color(0xFFEF5350), radius = w * 0.18f, center = Offset(0.65f * w, 0.45f * h))
                        drawLine(
                            color = Color(0xFF795548),
                            start = Offset(0.65f * w, 0.27f * h),
                            end = Offset(0.62f * w, 0.2f * h),
                            strokeWidth = 3f
                        )
                        drawCircle(color = Color(0xFFF44336), radius = w * 0.18f, center = Offset(0.5f * w, 0.35f * h))
                        drawLine(
                            color = Color(0xFF795548),
                            start = Offset(0.5f * w, 0.17f * h),
                            end = Offset(0.53f * w, 0.1f * h),
                            strokeWidth = 3f
                        )

                        // Half-round bowl in front of the fruit
                        val bowlPath = Path()
                        // A sweep from 0 to 180 degrees draws the lower half of the oval spanning
                        // 15 to 85 percent of the width and 35 to 95 percent of the height. It is
                        // drawn after the apples so it hides their lower parts.
                        bowlPath.arcTo(Rect(0.15f * w, 0.35f * h, 0.85f * w, 0.95f * h), 0f, 180f, true)
                        bowlPath.close()
                        drawPath(path = bowlPath, color = Color(0xFF81C784))
                        drawPath(path = bowlPath, color = Color(0xFF388E3C), style = Stroke(width = 4f))
                    }
                }
            }
        }

        // Overlay canvas: bubbles, particles, flying food, the ball and sky visitors
        Canvas(modifier = Modifier.fillMaxSize()) {
            // This overlay sits above the toy row, so flying food, the ball, bubbles and particles
            // appear in front of the toys. Reading frameTick makes it redraw every frame.
            drawNookScene(
                flyByX, activeBubbles, particles, frameTick.value, isFlyByActive.value, flyByY.value, calmMode,
                isFoodFlying.value, foodType.value, foodX.value, density, foodY.value, activeToy.value,
                ballScaleX.value, ballScaleY.value, ballX.value, ballY.value, ballPrimaryColor.value,
                ballSecondaryColor.value, isButterflyActive.value, butterflyX.value, butterflyY.value
            )
        }

        // LAYER 6: Interactive Dress-Up Mini Overlay Drawer
        if (activeToy.value == "DRESS_UP") {
            // The cosmetic picker is shown only while the chest's toy is DRESS_UP, 140 dp above
            // the bottom so it clears the toy row.
            Card(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 140.dp)
                    .wrapContentWidth()
                    .height(64.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.85f)),
                elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
            ) {
                // Called inside the Card's column content, which supplies the ColumnScope receiver
                // that CosmeticOptions needs.
                CosmeticOptions(coroutineScope, repository, phraseRandom, context, activeCosmetic, tts)
            }
        }

        // LAYER 7: Sky-Day Graduation Ceremony Overlay
        if (isGraduationCeremonyRunning.value) {
            // Starts the flight in the screen scope and returns its Job. The button below calls
            // it.
            val startFlight: () -> Job = {
                coroutineScope.startGraduationFlight(
                    dragonScaleY, dragonOffsetX, dragonOffsetY, repository, activeDragonId,
                    dragonScaleX, graduationStep, isGraduationCeremonyRunning
                )
            }

            // Narrates the ceremony as its step changes
            LaunchedEffect(isGraduationCeremonyRunning.value, graduationStep.value, dragonName) {
                // Restarts when the flag, the step or the name changes, and speaks only during
                // step 1.
                graduationSpeech(dragonName, isGraduationCeremonyRunning, graduationStep, context, tts)
            }

            // The empty clickable takes every tap, so nothing underneath reacts while the ceremony
            // overlay is up.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(enabled = true) {},
                contentAlignment = Alignment.Center
            ) {
                // Only step 1 has a card. At other steps the overlay shows just the dark scrim.
                if (graduationStep.value == 1) {
                    // Caretaker pep-talk before the first flight
                    Card(
                        modifier = Modifier
                            .fillMaxWidth(0.85f)
                            .padding(16.dp),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 16.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp)
                        ) {
                            Text(
                                "Sky-Day Graduation! 🎓",
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                textAlign = TextAlign.Center
                            )
                            // The name is put into the text three times. The same words are spoken
                            // by graduationSpeech.
                            Text(
                                "Look how big $dragonName grew! All your taking-care-of-yourself helped $dragonName learn to fly. Today $dragonName joins the Dragon Sky — want to watch the first big flight?",
                                fontSize = 15.sp,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center,
                                lineHeight = 22.sp
                            )
                            // Each press calls startFlight, which launches a new flight coroutine.
                            Button(
                                onClick = {
                                    startFlight()
                                },
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                            ) {
                                Text("Watch Flying ceremony", fontSize = 16.sp)
                            }
                        }
                    }
                }
            }
        }

        // Fly-by visitor crossing the sky
        if (isFlyByActive.value) {
            // graphicsLayer translation moves the emoji every frame without relayout. The values
            // are pixel offsets from the root box's top-left corner.
            Text(
                text = flyByEmoji.value,
                fontSize = 38.sp,
                modifier = Modifier.graphicsLayer {
                    translationX = flyByX.value
                    translationY = flyByY.value
                }
            )
        }

        // LAYER 8: Postcards from the Sky (Cosmic Letters)
        // 1. Spawn waving letter seal at Treasure Chest
        val postcardDragon = activePostcardDragon.value
        // A pending postcard shows a tappable seal over the chest until the dialog is dismissed.
        if (postcardDragon != null) {
            val chestCenter = chestPos.value
            // The seal is moved 24 dp left, half its 48 dp width, and 64 dp above the chest
            // center, which centers it over the chest. Example: with density 2 and the chest at
            // (500, 1400), the seal's top-left is (452, 1272).
            val sealX = chestCenter.x - 24.dp.toPx(density)
            val sealY = chestCenter.y - 64.dp.toPx(density)

            Box(
                modifier = Modifier
                    .graphicsLayer {
                        translationX = sealX
                        translationY = sealY
                    }
                    .size(48.dp)
                    .background(Color(0xFFFFF9C4), shape = CircleShape)
                    .shadow(4.dp, shape = CircleShape)
                    .clickable {
                        // Opening the dialog leaves activePostcardDragon set, so the seal stays
                        // until the dialog button clears it.
                        SoundSynth.playChime()
                        showPostcardDialog.value = true
                    },
                contentAlignment = Alignment.Center
            ) {
                Text("✉️✨", fontSize = 24.sp)
            }
        }

        // 2. Render the beautiful parchment Postcard Dialog
        if (showPostcardDialog.value && postcardDragon != null) {
            val postcard = postcardDragon
            // The same emoji mapping as the fly-by: the first match wins, and the leaf is the
            // fallback.
            val emoji = when {
                postcard.dragonType.contains("Fire", ignoreCase = true) -> "🔥"
                postcard.dragonType.contains("Water", ignoreCase = true) -> "💧"
                postcard.dragonType.contains("Wind", ignoreCase = true) -> "🌪️"
                postcard.dragonType.contains("Light", ignoreCase = true) -> "✨"
                else -> "🌿"
            }

            // Three letter templates. Each is signed with the dragon's name and element emoji.
            val postcardMessages = listOf(
                "Dear Mira,\n\nI am having so much fun flying in the Sky Sanctuary! I love looking through the telescope and seeing you do such a great job with your routines. Thank you for helping me grow!\n\nYour friend,\n${postcard.dragonName} $emoji",
                "Hi Mira!\n\nThe floating islands here are so soft and cozy. I was thinking of how nicely you took care of me when I was in my egg! Keep up the amazing work with your daily chores!\n\nLove,\n${postcard.dragonName} $emoji",
                "Hello Mira!\n\nToday I flew a big loop-the-loop over the clouds! I'm so glad you helped me grow big and strong. Every time you complete a task, a new star twinkles in the sky!\n\nYour dragon pal,\n${postcard.dragonName} $emoji"
            )

            // The key is the postcard id, so the chosen text stays the same across recompositions
            // and is picked again only when a different dragon's postcard shows. postcardMessages is
            // rebuilt on every pass, but it is only read when the key changes.
            val selectedMessage = remember(postcard.id) {
                postcardMessages.random()
            }

            // A modal scrim. Its empty clickable stops taps reaching the nook behind the postcard.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(enabled = true) {},
                contentAlignment = Alignment.Center
            ) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .padding(16.dp)
                        .border(3.dp, Color(0xFFD84315), RoundedCornerShape(24.dp)),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFFDE7)), // Parchment color
                    elevation = CardDefaults.cardElevation(defaultElevation = 16.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        Text(
                            "Postcard from the Sky! ✉️✨",
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color(0xFFD84315),
                            textAlign = TextAlign.Center
                        )
                        Text(
                            selectedMessage,
                            fontSize = 16.sp,
                            color = Color(0xFF3E2723),
                            textAlign = TextAlign.Start,
                            lineHeight = 24.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp)
                        )
                        // Clears both the dialog flag and the pending postcard, which removes the
                        // seal as well. A new postcard can come only from a later chest tap.
                        Button(
                            onClick = {
                                SoundSynth.playPop()
                                showPostcardDialog.value = false
                                activePostcardDragon.value = null
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD84315))
                        ) {
                            Text("I read it! with pride", fontSize = 16.sp)
                        }
                    }
                }
            }
        }
    }
}

// The painted backdrop of the nook: sky, clouds, sun or moon, the night constellations, the
// floor, and the shadows under the toys, the dragon and the ball.
private fun DrawScope.drawNookBackdrop(
    calmMode: Boolean,
    skyColors: List<Color>,
    skyStarsCount: Int,
    skyStarPositions: List<Offset>,
    customConnections: List<Pair<Int, Int>>,
    floorBrush: Brush,
    dragonOffsetY: Animatable<Float, AnimationVector1D>,
    dragonOffsetX: Animatable<Float, AnimationVector1D>,
    frameTick: Long,
    skyTheme: String,
    density: Density,
    selectedStarIndex: Int?,
    chestPos: Offset,
    activeToy: String,
    bowlPos: Offset,
    pillowPos: Offset,
    nookState: NookState,
    mascotPos: Offset,
    ballRestY: Float,
    ballY: Float,
    ballScaleX: Float,
    ballX: Float
) {
    // Reading the frame tick makes this Canvas redraw every frame
    val t = frameTick

    // Draw bright background gradient
    val horizonY = size.height * 0.78f

    // The gradient covers 0 to the horizon, which is 78 percent of the height. For example, a
    // height of 2000 puts the horizon at 1560.
    val brush = Brush.verticalGradient(skyColors, 0f, horizonY)
    // The sky covers only the area above the horizon, and the floor is painted below it later.
    drawRect(brush = brush, size = Size(size.width, horizonY))

    // Cloud drift runs at half speed in calm mode
    val cloudTime = if (calmMode) t / 2000f else t / 1000f

    // --- Floating cloud overlays with ultra-slow smooth drift ---
    if (skyTheme == "DAY" || skyTheme == "DUSK") {
        // Cloud A: drift from right to left slow
        val cloudAOffset = (cloudTime * 15f) % (size.width * 1.5f)
        // Cloud A moves left 15 px per second of frame time, or 7.5 in calm mode, and wraps every
        // 1.5 widths. Example: with width 1000 and cloudTime 40, the offset is 600, so the first
        // puff's center is at x = 400.
        drawCircle(
            color = Color.White.copy(alpha = 0.5f),
            radius = 40.dp.toPx(),
            center = Offset(size.width - cloudAOffset, 100.dp.toPx())
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.5f),
            radius = 55.dp.toPx(),
            center = Offset(size.width + 40.dp.toPx() - cloudAOffset, 110.dp.toPx())
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.5f),
            radius = 40.dp.toPx(),
            center = Offset(size.width + 80.dp.toPx() - cloudAOffset, 110.dp.toPx())
        )

        // Cloud B starts half a width into its cycle, so the two clouds do not line up. It moves
        // left 20 px per second.
        val cloudBOffset = (cloudTime * 20f + size.width * 0.5f) % (size.width * 1.5f)
        drawCircle(
            color = Color.White.copy(alpha = 0.3f),
            radius = 30.dp.toPx(),
            center = Offset(size.width - cloudBOffset, 60.dp.toPx())
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.3f),
            radius = 40.dp.toPx(),
            center = Offset(size.width + 30.dp.toPx() - cloudBOffset, 70.dp.toPx())
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.3f),
            radius = 30.dp.toPx(),
            center = Offset(size.width + 60.dp.toPx() - cloudBOffset, 70.dp.toPx())
        )
    }

    // Each theme draws its own sky objects. The constellations are drawn only at NIGHT.
    when (skyTheme) {
        "DAY" -> {
            // Bright sun at top-right
            drawCircle(
                color = Color(0xFFFFF59D), // Warm sun light
                radius = 60.dp.toPx(),
                center = Offset(size.width - 70.dp.toPx(), 70.dp.toPx())
            )
            drawCircle(
                color = Color(0xFFFDD835), // Sun core
                radius = 45.dp.toPx(),
                center = Offset(size.width - 70.dp.toPx(), 70.dp.toPx())
            )
        }
        "DUSK" -> {
            // Sun hovering slightly above horizon at center-left
            drawCircle(
                color = Color(0xFFFF5722), // Orange twilight sun
                radius = 50.dp.toPx(),
                center = Offset(size.width * 0.3f, horizonY - 10.dp.toPx())
            )

            // A few bright stars in the upper sky
            drawCircle(color = Color(0xFFFFF9C4), radius = 3.dp.toPx(), center = Offset(size.width * 0.7f, 40.dp.toPx()))
            drawCircle(color = Color(0xFFFFF9C4), radius = 2.5f, center = Offset(size.width * 0.85f, 90.dp.toPx()))
            drawCircle(color = Color(0xFFFFF9C4), radius = 4.dp.toPx(), center = Offset(size.width * 0.1f, 60.dp.toPx()))
        }
        "NIGHT" -> {
            // Generate 6 twinkling procedural stars
            val procStars = listOf(
                Offset(size.width * 0.15f, 40.dp.toPx()) to 3.dp.toPx(),
                Offset(size.width * 0.35f, 90.dp.toPx()) to 4.dp.toPx(),
                Offset(size.width * 0.55f, 50.dp.toPx()) to 2.5f,
                Offset(size.width * 0.80f, 110.dp.toPx()) to 3.5f,
                Offset(size.width * 0.90f, 45.dp.toPx()) to 2.dp.toPx(),
                Offset(size.width * 0.05f, 120.dp.toPx()) to 3.dp.toPx()
            )
            // Each star's phase comes from its x position, so the stars pulse out of step. The
            // pulse ranges from 0.6 to 1.4, which gives alpha from 0.3 to 0.7 and a radius from
            // 0.6 to 1.4 times the base.
            for ((pos, baseR) in procStars) {
                val pulse = 1f + sin(t / 1000f * 2f + pos.x) * 0.4f
                drawCircle(
                    color = Color.White.copy(alpha = pulse * 0.5f),
                    radius = baseR * pulse,
                    center = pos
                )
            }

            // Big gleaming moon at top-right
            drawCircle(
                color = Color(0xFFFFF59D), // Warm moon light
                radius = 40.dp.toPx(),
                center = Offset(size.width * 0.8f, 80.dp.toPx())
            )
            drawCircle(
                color = Color(0xFFFFF9C4), // Moon core
                radius = 30.dp.toPx(),
                center = Offset(size.width * 0.8f, 80.dp.toPx())
            )
            // Moon craters
            drawCircle(
                color = Color(0xFFFFF176).copy(alpha = 0.5f),
                radius = 6.dp.toPx(),
                center = Offset(size.width * 0.8f - 15.dp.toPx(), 75.dp.toPx())
            )
            drawCircle(
                color = Color(0xFFFFF176).copy(alpha = 0.5f),
                radius = 4.dp.toPx(),
                center = Offset(size.width * 0.8f + 10.dp.toPx(), 65.dp.toPx())
            )
            drawCircle(
                color = Color(0xFFFFF176).copy(alpha = 0.5f),
                radius = 8.dp.toPx(),
                center = Offset(size.width * 0.8f + 5.dp.toPx(), 90.dp.toPx())
            )

            // Draw the constellations
            if (skyStarsCount > 0) {
                // Draw traditional chain lines first
                val traditionalLimit = minOf(skyStarsCount - 1, skyStarPositions.size - 1)
                // Consecutive stars are chained together. Five stars give four lines, 0-1 up to
                // 3-4, and the count never goes past the 100 stored positions.
                for (i in 0 until traditionalLimit) {
                    drawLine(
                        color = Color(0x33B2EBF2),
                        start = skyStarPositions[i],
                        end = skyStarPositions[i + 1],
                        strokeWidth = 2.dp.toPx()
                    )
                }
                // Draw custom connection lines second, over the chain lines
                for ((a, b) in customConnections) {
                    // A joined pair is drawn only while both of its stars are visible. Pairs stay
                    // stored even if the star count later drops below them.
                    if (a < skyStarsCount && b < skyStarsCount) {
                        drawLine(
                            color = Color(0xFF80DEEA),
                            start = skyStarPositions[a],
                            end = skyStarPositions[b],
                            strokeWidth = 3.dp.toPx()
                        )
                    }
                }

                // The number of stars drawn is the dragon's sky star count, capped at the 100
                // stored positions.
                val visibleCount = minOf(skyStarsCount, skyStarPositions.size)
                for (i in 0 until visibleCount) {
                    val pos = skyStarPositions[i]
                    val isSelected = selectedStarIndex != null && selectedStarIndex == i
    
                    // Twinkle effect for stars if not selected
                    val twinkle = 1f + sin(t / 1000f * 3f + pos.x) * 0.2f
                    // An unselected star twinkles from 0.8 to 1.2, giving a halo alpha of 0.24 to
                    // 0.36 and a radius of about 4.8 to 7.2 dp. A selected star has a fixed 12 dp
                    // cyan halo at 0.5.
                    val baseAlpha = if (isSelected) 0.5f else twinkle * 0.3f
                    val baseRadius = if (isSelected) 12.dp.toPx() else 6.dp.toPx() * twinkle
                    val coreSize = (if (isSelected) 6.dp else 4.dp).toPx()
    
                    drawCircle(
                        color = (if (isSelected) Color(0xFF00E5FF) else Color.White).copy(alpha = baseAlpha),
                        radius = baseRadius,
                        center = pos
                    )
                    // Center bright bead
                    drawCircle(
                        color = if (isSelected) Color(0xFF00E5FF) else Color.White,
                        radius = coreSize,
                        center = pos
                    )
                }
            }
        }
    }

    // Floor
    drawRect(brush = floorBrush, topLeft = Offset(0f, horizonY), size = Size(size.width, size.height - horizonY))
    // A faint line marks where the sky meets the floor.
    drawLine(
        color = Color.Black.copy(alpha = 0.08f),
        start = Offset(0f, horizonY),
        end = Offset(size.width, horizonY),
        strokeWidth = 6f
    )

    // Helper for shadows
    fun drawShadow(pos: Offset?, baseW: Float, baseH: Float, isLifted: Boolean, alphaMultiplier: Float = 1f) {
        // Positions still at Offset.Zero, which is the value before the first layout, get no
        // shadow.
        if (pos == null || pos == Offset.Zero) return
        // A lifted object's shadow is 80 percent as wide and lighter, 0.15 against 0.25 before the
        // multiplier. The oval is 0.3 × baseW tall and centered baseH below the object's center.
        val w = if (isLifted) baseW * 0.8f else baseW
        val alpha = if (isLifted) 0.15f * alphaMultiplier else 0.25f * alphaMultiplier
        drawOval(
            color = Color.Black.copy(alpha = alpha),
            topLeft = Offset(pos.x - w / 2f, pos.y + baseH - baseW * 0.15f),
            size = Size(w, baseW * 0.3f)
        )
    }

    // Draw shadows first
    drawShadow(chestPos, 70.dp.toPx(), 43.dp.toPx(), activeToy == "BALL" || activeToy == "BUBBLES" || activeToy == "DRESS_UP")
    // The bowl's shadow lifts only during feeding. The chest's shadow above lifts for BALL,
    // BUBBLES and DRESS_UP.
    drawShadow(bowlPos, 60.dp.toPx(), 38.dp.toPx(), activeToy == "FEEDING")
    // The pillow's shadow lifts while the dragon naps on it.
    drawShadow(pillowPos, 66.dp.toPx(), 38.dp.toPx(), nookState == NookState.NAPPING)

    // Dragon shadow
    val dragonMaxRise = 100f

    // Dragon shadow fades as the dragon rises, down to 0.1
    val dragonAlpha = (1f - (Math.abs(dragonOffsetY.value) / dragonMaxRise)).coerceIn(0.1f, 1f)

    // The dragon's shadow follows its sideways offset, converted to pixels, but stays at ground
    // level. Alpha is 1 − |offsetY| / 100, clamped to 0.1..1, so an offset of −50 gives 0.5. An
    // offset below −10 counts as lifted.
    drawShadow(
        Offset(mascotPos.x + dragonOffsetX.value.dp.toPx(), mascotPos.y),
        120.dp.toPx(), 110.dp.toPx(),
        dragonOffsetY.value < -10f,
        dragonAlpha
    )

    // Ball shadow
    if (activeToy == "BALL") {
        // The ball's radius. The shadow width is based on its 2 × radius diameter.
        val ballR = 16.dp.toPx()
        // Compute shadow growth rate based on ball's distance from ground
        val ballHeight = ballRestY - ballY
        val fadeStart = 0f
        val fadeEnd = 160.dp.toPx()
        // Height above the rest point fades the shadow over 160 dp. For example, a ball 80 dp up
        // gives 0.5, and the value is clamped between 0.1 and 1.
        val targetAlpha = (1f - (ballHeight - fadeStart) / (fadeEnd - fadeStart)).coerceIn(0.1f, 1f)

        // The same factor shrinks the shadow and darkens it, so a high ball casts a small, faint
        // shadow.
        val sW = ballR * 2f * ballScaleX * targetAlpha
        val sH = sW * 0.3f // Flattened oval on the ground
        // The shadow is centered under the ball's x position, on its rest line.
        drawOval(
            color = Color.Black.copy(alpha = targetAlpha * 0.3f),
            topLeft = Offset(ballX - sW / 2f, ballRestY - sH / 2f),
            size = Size(sW, sH)
        )
    }
}

/**
 * Draws the moving foreground in this order: fly-by sparkles, flying fruit, ball, bubbles,
 * butterfly, and particles on top. While a fly-by is on screen, each draw also adds one sparkle
 * behind it.
 */
private fun DrawScope.drawNookScene(
    flyByX: Animatable<Float, AnimationVector1D>,
    activeBubbles: List<Bubble>,
    particles: SnapshotStateList<Particle>,
    frameTick: Long,
    isFlyByActive: Boolean,
    flyByY: Float,
    calmMode: Boolean,
    isFoodFlying: Boolean,
    foodType: String,
    foodX: Float,
    density: Density,
    foodY: Float,
    activeToy: String,
    ballScaleX: Float,
    ballScaleY: Float,
    ballX: Float,
    ballY: Float,
    ballPrimaryColor: Color,
    ballSecondaryColor: Color,
    isButterflyActive: Boolean,
    butterflyX: Float,
    butterflyY: Float
) {
    @Suppress("UNUSED_EXPRESSION") frameTick // read so the canvas redraws every frame
    val cW = size.width

    // === FLY-BY ===
    if (isFlyByActive) {
        // Sparkles are added only while the fly-by's x is inside the canvas, one per redraw. In
        // calm mode emitParticles halves 1 to 0, so none are added.
        val curX = flyByX.value
        if (curX > 0f && curX < cW)
            emitParticles(calmMode, particles, ParticleType.SPARKLE, curX, flyByY, 1)
    }

    // === FOOD ===
    if (isFoodFlying) {
        // The banana is a crescent made from two quadratic curves between points 12 dp either side
        // of the food position.
        if (foodType == "BANANA") {
            val p = Path(); val bw = 12.dp.toPx(density); val bh = 14.dp.toPx(density)
            p.moveTo(foodX - bw, foodY); p.quadraticTo(foodX, foodY - bh, foodX + bw, foodY)
            p.quadraticTo(foodX, foodY - 4.dp.toPx(density), foodX - bw, foodY)
            drawPath(p, Color(0xFFFFEE58)); drawPath(p, Color(0xFFFBC02D), style = Stroke(2f))
        } else {
            // The apple is a 10 dp circle with a stem, and a small leaf at the stem's tip.
            val ax = foodX; val ay = foodY
            drawCircle(Color(0xFFE53935), 10.dp.toPx(density), Offset(ax, ay))
            drawLine(Color(0xFF795548), Offset(ax, ay - 10.dp.toPx(density)), Offset(ax + 3.dp.toPx(density), ay - 15.dp.toPx(density)), 3f)
            drawCircle(Color(0xFF81C784), 3.dp.toPx(density), Offset(ax + 3.dp.toPx(density), ay - 15.dp.toPx(density)))
        }
    }

    // === TOYS ===
    if (activeToy == "BALL") {
        // The ball keeps a 16 dp radius, and the shadow and tap code use the same size.
        val ballR = 16.dp.toPx(density)
        val sX = ballScaleX; val sY = ballScaleY
        val pivot = Offset(ballX, ballY + ballR) // bottom center for squash anchor
        // Scaling about the bottom point keeps the ball's base fixed. For example, with sY = 0.5
        // the top edge moves from ballY - ballR down to ballY, while the base stays at ballY + ballR.
        withTransform({
            scale(sX, sY, pivot)
        }) {
            // The ball is drawn in three parts: a colored body, a center spot at 40 percent of the
            // radius in the second color, and a 3 px outline.
            drawCircle(ballPrimaryColor, ballR, Offset(ballX, ballY))
            drawCircle(ballSecondaryColor, ballR * 0.4f, Offset(ballX, ballY))
            drawCircle(ballPrimaryColor, ballR, Offset(ballX, ballY), style = Stroke(3f))
        }
    }
    if (activeToy == "BUBBLES") {
        // Bubbles are drawn only during BUBBLES, though the physics loop keeps moving any that
        // remain after the toy changes.
        activeBubbles.forEach { b ->
            drawCircle(Color(0xFF4FC3F7).copy(alpha = 0.45f), b.radius, Offset(b.x, b.y))
            drawCircle(Color.White, b.radius, Offset(b.x, b.y), style = Stroke(2f))
            // A small highlight up and to the left of each bubble's center.
            drawCircle(Color.White.copy(alpha = 0.7f), b.radius * 0.25f, Offset(b.x - b.radius * 0.35f, b.y - b.radius * 0.35f))
        }
    }

    // === BUTTERFLY ===
    if (isButterflyActive) {
        // Wall clock ms × 0.05 is 50 radians per second, so the wings swing ±45 degrees about 8
        // times a second.
        val flap = sin(System.currentTimeMillis() * 0.05f) * 45f
        val anchor = Offset(butterflyX, butterflyY)
        // Both wings and the body rotate together around the butterfly's own center.
        withTransform({
            rotate(flap, anchor)
        }) {
            val wingP1 = Path().apply { moveTo(butterflyX, butterflyY); lineTo(butterflyX - 10.dp.toPx(density), butterflyY - 8.dp.toPx(density)); lineTo(butterflyX - 8.dp.toPx(density), butterflyY + 6.dp.toPx(density)); close() }
            val wingP2 = Path().apply { moveTo(butterflyX, butterflyY); lineTo(butterflyX + 10.dp.toPx(density), butterflyY - 8.dp.toPx(density)); lineTo(butterflyX + 8.dp.toPx(density), butterflyY + 6.dp.toPx(density)); close() }
            drawPath(wingP1, Color(0xFFFFEB3B)); drawPath(wingP2, Color(0xFFFFEB3B))
            drawCircle(Color.Black, 2.dp.toPx(density), Offset(butterflyX, butterflyY))
        }
    }

    // === PARTICLES ===
    particles.forEach { p ->
        val c = p.color.copy(alpha = p.alpha.coerceIn(0f, 1f))
        // Each particle type has its own shape. Alpha is clamped again here in case a value falls
        // outside 0..1.
        when (p.type) {
            ParticleType.SPARKLE -> {
                // A sparkle is a radial glow twice its size across, plus a small white core at 40
                // percent of its size.
                val g = Brush.radialGradient(listOf(c, Color.Transparent), Offset(p.x, p.y), p.size * 2f)
                drawCircle(g, p.size * 2f, Offset(p.x, p.y))
                drawCircle(Color.White.copy(alpha = p.alpha.coerceIn(0f, 1f)), p.size * 0.4f, Offset(p.x, p.y))
            }
            // The heart starts a quarter of its size below its anchor, and heartTo closes the
            // outline back at that same point.
            ParticleType.HEART -> { val s = p.size; drawPath(Path().apply { moveTo(p.x, p.y + s/4); heartTo(p.x, p.y, s, s) }, c) }
            ParticleType.CRUMB -> drawCircle(c, p.size / 2, Offset(p.x, p.y))
            // The Z is a three-segment zigzag drawn with round caps, stroked at 25 percent of its
            // size.
            ParticleType.Z -> drawPath(Path().apply { val s = p.size; moveTo(p.x - s/2, p.y - s/2); lineTo(p.x + s/2, p.y - s/2); lineTo(p.x - s/2, p.y + s/2); lineTo(p.x + s/2, p.y + s/2) }, c, style = Stroke(p.size * 0.25f, cap = StrokeCap.Round))
        }
    }
}

// Bounce frame: lifts the ball above its rest point by the animated share of the
// current bounce height and squashes it (taller, narrower).
internal fun Animatable<Float, AnimationVector1D>.bounceBallFrame(
    restPos: Offset,
    height: Float,
    ballY: MutableState<Float>,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>
) {
    // Example: with a rest y of 1000, a height of 100 and an animated value of 0.4, the ball is
    // drawn at y 960.
    ballY.value = restPos.y - height * value
    // The stretch is fixed at taller and narrower for every frame of the bounce.
    ballScaleY.value = 1.15f
    ballScaleX.value = 0.85f
}

/**
 * Starts the ball's first flight from the chest. It picks colors, sets the rest spot beside the
 * mascot, arcs the ball there and then hands over to bounceBall.
 */
private fun playBallPopOut(
    coroutineScope: CoroutineScope,
    ballPrimaryColor: MutableState<Color>,
    ballSecondaryColor: MutableState<Color>,
    isBallInFlight: MutableState<Boolean>,
    chestPos: MutableState<Offset>,
    mascotPos: MutableState<Offset>,
    density: Density,
    ballRestX: MutableState<Float>,
    ballRestY: MutableState<Float>,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    calmMode: Boolean,
    view: View,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>,
    dragonMood: MutableState<String>,
    mascotJumpTrigger: MutableState<Int>
) {
    // Pick two different random ball colors
    val palettes = listOf(
        Color(0xFFE53935), Color(0xFF1E88E5), Color(0xFFFDD835),
        Color(0xFF43A047), Color(0xFF8E24AA), Color(0xFFFB8C00)
    )
    // Picks one of the six palette colors at random.
    ballPrimaryColor.value = palettes.random()
    // The second color comes from the other five, so the two colors always differ.
    ballSecondaryColor.value = palettes.filter { it != ballPrimaryColor.value }.random()

    // isBallInFlight becomes true inside the coroutine, so it stays set through the arc and the
    // bounces until bounceBall clears it.
    coroutineScope.launch {
        isBallInFlight.value = true
        // The start and the mascot position are read once at launch, so the arc does not change if
        // the layout moves mid-flight.
        val chestPosValue = chestPos.value
        val mascotPosValue = mascotPos.value

        // 80f.toPx(density) treats 80 as dp. For example, at density 2 the ball lands 160 px right
        // of the mascot center, level with the chest.
        val flightEnd = Offset(
            x = mascotPosValue.x + 80f.toPx(density),
            y = chestPos.value.y
        )

        // Ball comes to rest beside the mascot, level with the chest
        ballRestX.value = flightEnd.x
        ballRestY.value = flightEnd.y

        // Trajectory Flight (Launch)
        val flightDuration = 750
        // A progress value from 0 to 1 drives the arc. It uses EaseOutQuad, so the ball starts
        // fast and slows near the end.
        val flight = Animatable(0f)
        flight.animateTo(targetValue = 1f, animationSpec = tween(flightDuration, easing = EaseOutQuad)) {
            val p = value
            val flightHeight = 160f.toPx(density)
            // The peak is 160 dp above whichever of start and end is higher on screen.
            val controlY = minOf(chestPosValue.y, flightEnd.y) - flightHeight

            val currentX = chestPosValue.x + (flightEnd.x - chestPosValue.x) * p
            // The height is split into two straight legs. Example: with the chest and end at y
            // 1400 and density 2, the peak is 1080, and eased progress 0.25 gives y 1240.
            val currentY = if (p<0.5f) {
                // Go up
                val upP = p/0.5f
                chestPosValue.y + (controlY - chestPosValue.y) * upP
            } else {
                // Come down
                val downP = (p-0.5f)/0.5f
                controlY + (flightEnd.y - controlY) * downP
            }
            ballX.value = currentX
            ballY.value = currentY
        }

        // Called after animateTo returns, so the bounces begin only once the ball has reached its
        // rest spot.
        bounceBall(
            calmMode, view, coroutineScope, density, ballScaleY, ballScaleX, ballY, ballX,
            isBallInFlight, dragonMood, mascotJumpTrigger, flightEnd
        )
    }
}

// Animates the ball's bounce sequence, then resets the ball position and makes the dragon giggle.
private suspend fun bounceBall(
    calmMode: Boolean,
    haptic: View,
    scope: CoroutineScope,
    density: Density,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>,
    ballY: MutableState<Float>,
    ballX: MutableState<Float>,
    isBallInFlight: MutableState<Boolean>,
    dragonMood: MutableState<String>,
    mascotJumpTrigger: MutableState<Int>,
    restPos: Offset
) {
    // One bounce in calm mode, three otherwise.
    val bounces = if (calmMode) 1 else 3
    // The bounce height starts at 50 dp and halves each time, giving 50, 25 and 12.5 dp.
    var currentHeight = with(density) { 50.dp.toPx() }
    val anim = Animatable(0f)
    
    // Each bounce squashes for 80 ms, rises for 300 ms and falls for 250 ms, so three bounces last
    // about 1.9 s.
    for (b in 0 until bounces) {
        // Apply jump scale compression
        ballScaleY.value = 0.75f
        ballScaleX.value = 1.25f
        // Every impact gives a haptic tick and a random pop sound.
        haptic.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        SoundSynth.playRandomPop()
        
        delay(80)
        ballScaleY.value = 1f
        ballScaleX.value = 1f
        
        // Snapping to 0 makes each rise start from the ground.
        anim.snapTo(0f)
        // The rise eases out and the fall eases in, so the ball slows near the top and speeds up
        // on the way down.
        anim.animateTo(1f, tween(300, easing = EaseOutQuad)) {
            val yOffset = currentHeight * this.value
            ballY.value = restPos.y - yOffset
        }
        anim.animateTo(0f, tween(250, easing = EaseInQuad)) {
            val yOffset = currentHeight * this.value
            ballY.value = restPos.y - yOffset
        }
        // Halving the height makes each bounce lower than the last.
        currentHeight *= 0.5f
    }
    
    // Drop back to exactly rest position
    ballScaleY.value = 1f
    // Resets the scale and position to the exact rest point, so no squash or stretch is left over.
    ballScaleX.value = 1f
    ballX.value = restPos.x
    ballY.value = restPos.y
    // Cleared only after the ball is back at rest. Until then tapChest will not switch toys, and
    // the ball cannot be tapped.
    isBallInFlight.value = false
    
    // The giggle runs in its own coroutine, so bounceBall returns without waiting 500 ms.
    scope.launch {
        dragonMood.value = "GIGGLE"
        mascotJumpTrigger.value += 1
        delay(500)
        dragonMood.value = "IDLE"
    }
}

/**
 * A ball rally: the ball arcs up to the dragon's mouth, the dragon chomps, and the ball arcs back
 * to its rest spot and bounces.
 */
private fun bopBallRally(
    coroutineScope: CoroutineScope,
    isBallInFlight: MutableState<Boolean>,
    lastInteractionTime: MutableState<Long>,
    view: View,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    mascotPos: MutableState<Offset>,
    density: Density,
    dragonMood: MutableState<String>,
    mascotJumpTrigger: MutableState<Int>,
    calmMode: Boolean,
    particles: SnapshotStateList<Particle>,
    ballRestX: MutableState<Float>,
    ballRestY: MutableState<Float>,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>
) {
    // Ignores the tap while the ball is already moving, even if the tap handler let it through.
    if (isBallInFlight.value) return
    lastInteractionTime.value = System.currentTimeMillis()

    coroutineScope.launch {
        // Marked in flight at the start, and bounceBall clears it at the end.
        isBallInFlight.value = true
        val startPos = Offset(ballX.value, ballY.value)
        // This is the unshifted mascot center, so any dragon offset is not included in the target.
        val endTarget = readMascotPos(mascotPos)
        // Target the mouth area roughly, accounting for size offset
        val hitX = endTarget.x
        // The aim point is 40 dp above the mascot center.
        val hitY = endTarget.y - 40.dp.toPx(density)
        val targetPos = Offset(hitX, hitY)

        val anim = Animatable(0f)

        // 1. Fly to Mouth
        anim.animateTo(1f, tween(450, easing = EaseOutQuad)) {
            val progress = value
            ballX.value = startPos.x + (targetPos.x - startPos.x) * progress
            val jumpHeight = 80.dp.toPx(density)
            // The arc peaks at the midpoint. At progress 0.5 the ball is the full 80 dp above the
            // straight line, which is 160 px at density 2.
            val jump = sin(progress * PI.toFloat()) * jumpHeight
            ballY.value = startPos.y + (targetPos.y - startPos.y) * progress - jump
        }

        // 2. Chomp!
        dragonMood.value = "OPEN_MOUTH"
        // The chomp opens the mouth, makes the mascot jump and adds 4 sparkles, or 2 in calm mode,
        // at the ball's position. The mouth closes after 100 ms.
        mascotJumpTrigger.value += 1
        SoundSynth.playRandomPop()
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        emitParticles(calmMode, particles, ParticleType.SPARKLE, ballX.value, ballY.value, count = 4)
        delay(100)
        // The mood goes back to IDLE before the ball is spat out.
        dragonMood.value = "IDLE"

        // 3. Spit out
        anim.snapTo(0f)
        // The rest spot is read every frame, so the ball lands wherever ballRestX and ballRestY
        // point at that moment.
        anim.animateTo(1f, tween(500, easing = EaseInQuad)) {
            val progress = value
            ballX.value = targetPos.x + (ballRestX.value - targetPos.x) * progress
            val jumpHeight = 60.dp.toPx(density)
            val jump = sin(progress * PI.toFloat()) * jumpHeight
            ballY.value = targetPos.y + (ballRestY.value - targetPos.y) * progress - jump
        }

        // 4. Bounce down with squash & stretch
        bounceBall(
            calmMode = calmMode,
            haptic = view,
            scope = coroutineScope,
            density = density,
            ballScaleY = ballScaleY,
            ballScaleX = ballScaleX,
            ballY = ballY,
            ballX = ballX,
            isBallInFlight = isBallInFlight,
            dragonMood = dragonMood,
            mascotJumpTrigger = mascotJumpTrigger,
            restPos = Offset(ballRestX.value, ballRestY.value)
        )
    }
}

/**
 * Blows a stream of bubbles from the mouth: the mouth opens, there is a 300 ms puff, then one
 * bubble every 150 ms. Eight bubbles take about 1.5 s in total.
 */
private fun blowBubbles(
    coroutineScope: CoroutineScope,
    calmMode: Boolean,
    activeBubbles: SnapshotStateList<Bubble>,
    dragonMood: MutableState<String>,
    mouthPos: State<Offset>,
    density: Density
) {
    coroutineScope.launch {
        dragonMood.value = "OPEN_MOUTH"
        SoundSynth.playChirp()
        delay(300) // Wait for the dragon to "puff"

        val startTime = System.currentTimeMillis()
        // A new Random for each burst gives each bubble its own size, speed and sway.
        val random = Random()
        // Blow 4 bubbles in calm mode, 8 otherwise
        val bubbleCount = if (calmMode) 4 else 8

        repeat(bubbleCount) {
            // The radius is 8 to 20 dp and the speed is 10 to 22 dp per second. The sway phase is
            // 0 to 100 and the sway rate is 1 to 3. Each bubble starts at the mouth position read
            // at the moment it spawns.
            val bubble = Bubble(
                id = random.nextInt(),
                x = mouthPos.value.x,
                y = mouthPos.value.y,
                // Size: 8dp to 20dp
                radius = 8.dp.toPx(density) + random.nextFloat() * 12.dp.toPx(density),
                speed = 10.dp.toPx(density) + random.nextFloat() * 12.dp.toPx(density),
                sinOffset = random.nextFloat() * 100f,
                sinSpeed = random.nextFloat() * 2f + 1f,
                spawnTime = startTime
            )
            // Adding to the snapshot list is enough: the physics loop moves the bubble from the
            // next frame on.
            activeBubbles.add(bubble)
            delay(150)
        }

        // The mood goes back to IDLE only after the last bubble.
        dragonMood.value = "IDLE"
    }
}

// Handles a tap on the treasure chest: cycles the active toy
// NONE -> BALL -> BUBBLES -> DRESS_UP -> NONE, opening or closing the chest as needed.
private fun tapChest(
    chestWobble: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    nookState: MutableState<NookState>,
    isFoodFlying: MutableState<Boolean>,
    lastInteractionTime: MutableState<Long>,
    activeToy: MutableState<String>,
    graduatedDragons: State<List<DragonHatchProgress>>,
    activePostcardDragon: MutableState<DragonHatchProgress?>,
    context: Context,
    tts: MutableState<TextToSpeech?>,
    chestOpen: MutableState<Boolean>,
    chestLidAngle: Animatable<Float, AnimationVector1D>,
    chestPos: MutableState<Offset>,
    density: Density,
    calmMode: Boolean,
    particles: SnapshotStateList<Particle>,
    phraseRandom: Random,
    ballPrimaryColor: MutableState<Color>,
    ballSecondaryColor: MutableState<Color>,
    isBallInFlight: MutableState<Boolean>,
    mascotPos: MutableState<Offset>,
    ballRestX: MutableState<Float>,
    ballRestY: MutableState<Float>,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    view: View,
    ballScaleY: MutableState<Float>,
    ballScaleX: MutableState<Float>,
    dragonMood: MutableState<String>,
    mascotJumpTrigger: MutableState<Int>,
    activeBubbles: SnapshotStateList<Bubble>,
    mouthPos: State<Offset>
) {
    // Chest taps do nothing while the dragon naps or a fruit is flying.
    if (nookState.value == NookState.NAPPING || isFoodFlying.value) return

    val now = System.currentTimeMillis()
    lastInteractionTime.value = now

    // Every accepted tap shakes the chest, including the early return below when the ball is still
    // moving.
    triggerWobble(scope, chestWobble)

    // From NONE the chest opens and the ball comes out.
    if (activeToy.value == "NONE") {
        // State 1: Idle -> Open Chest, Spawn Ball
        if (graduatedDragons.value.isNotEmpty() && activePostcardDragon.value == null && kotlin.random.Random.nextInt(3) == 0) {
            // When graduated dragons exist and no postcard is waiting, there is a one-in-three
            // chance that a random graduated dragon sends a postcard.
            activePostcardDragon.value = graduatedDragons.value.random()
            SoundSynth.playFanfare()
            speak(context, tts, "You got a postcard from a graduated dragon!")
        }

        // The state changes right away, before the lid animation, so a second quick tap already
        // sees BALL.
        nookState.value = NookState.TOY_ACTIVE
        activeToy.value = "BALL"
        chestOpen.value = true

        // Order inside the coroutine: chime, the lid opens over 400 ms, sparkles appear, a phrase
        // may be spoken, and then the ball pops out.
        scope.launch {
            SoundSynth.playChime()
            chestLidAngle.animateTo(
                targetValue = -70f,
                animationSpec = tween(400, easing = EaseOutQuad)
            )

            // The chest center is read after the lid has opened, when the sparkles are emitted.
            val cx = chestPos.value.x
            val cy = chestPos.value.y

            // Six sparkles, or three in calm mode, 20 dp above the chest center.
            emitParticles(calmMode, particles, ParticleType.SPARKLE, cx, cy - with(density) { 20.dp.toPx() }, count = 6)

            speakIntermittent(phraseRandom, context, tts, "BALL")

            // playBallPopOut launches its own child coroutine, so this coroutine ends straight
            // away.
            playBallPopOut(
                scope,
                ballPrimaryColor,
                ballSecondaryColor,
                isBallInFlight,
                chestPos,
                mascotPos,
                density,
                ballRestX,
                ballRestY,
                ballX,
                ballY,
                calmMode,
                view,
                ballScaleY,
                ballScaleX,
                dragonMood,
                mascotJumpTrigger
            )
        }
    } else if (activeToy.value == "BALL") {
        // State 2: Ball is busy. Swap to Bubbles if not currently bouncing.
        if (isBallInFlight.value) return

        // From BALL the chest moves on to BUBBLES, but only once the ball is at rest. A new burst
        // is blown right away.
        activeToy.value = "BUBBLES"
        speakIntermittent(phraseRandom, context, tts, "BUBBLES")
        blowBubbles(scope, calmMode, activeBubbles, dragonMood, mouthPos, density)
    } else if (activeToy.value == "BUBBLES") {
        // State 3: Bubbles -> Swap to Dress Up
        activeToy.value = "DRESS_UP"
        // BUBBLES moves on to DRESS_UP, which brings up the cosmetic picker card.
        speakIntermittent(phraseRandom, context, tts, "DRESS_UP")
    } else {
        // State 4: Dress Up -> Close Chest, return to Idle
        activeToy.value = "NONE"
        // Any other toy value closes the chest and puts the nook back to IDLE.
        nookState.value = NookState.IDLE
        chestOpen.value = false

        // The lid closes over 300 ms with EaseInQuad.
        scope.launch {
            SoundSynth.playPop()
            chestLidAngle.animateTo(
                targetValue = 0f,
                animationSpec = tween(300, easing = EaseInQuad)
            )
        }
    }
}

// Nap toggle that drives the dragon's wake and sleep animations, the state readers for the nook,
// and the bottom navigation content.

private fun toggleNap(
    coroutineScope: CoroutineScope,
    pillowWobble: Animatable<Float, AnimationVector1D>,
    isFoodFlying: MutableState<Boolean>,
    isBallInFlight: MutableState<Boolean>,
    lastInteractionTime: MutableState<Long>,
    nookState: MutableState<NookState>,
    view: View,
    dragonScaleY: Animatable<Float, AnimationVector1D>,
    dragonMood: MutableState<String>,
    dragonScaleX: Animatable<Float, AnimationVector1D>,
    phraseRandom: Random,
    context: Context,
    tts: MutableState<TextToSpeech?>,
    dragonOffsetX: Animatable<Float, AnimationVector1D>,
    dragonOffsetY: Animatable<Float, AnimationVector1D>,
    dragonRotation: Animatable<Float, AnimationVector1D>,
    pillowPos: MutableState<Offset>,
    mascotPos: MutableState<Offset>,
    density: Density
) {
    if (isFoodFlying.value || isBallInFlight.value) return // Don't interrupt with nap

    lastInteractionTime.value = System.currentTimeMillis()
    
    // Only NAPPING wakes the dragon and only IDLE puts it to sleep. In TOY_ACTIVE or FEEDING a
    // pillow tap changes only the interaction time.
    if (nookState.value == NookState.NAPPING) {
        // WAKE UP SEQUENCE
        // WAKE: TRANSITION SLEEP -> IDLE
        coroutineScope.launch {
            // The lullaby stops at the start of the wake sequence.
            SoundSynth.stopLullaby()
        
            // STRETCH/YAWN
            dragonMood.value = "STRETCH"
            SoundSynth.playChirp() // Wake up sound
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        
            // Y-Axis Stretch (Vertical Stretch, Visual Look)
            launch { animateDragonScaleX(dragonScaleX) }
            // The dragon stretches up to 1.2 high in 150 ms while its width springs toward 0.8, so
            // it looks tall and thin.
            dragonScaleY.animateTo(1.2f, animationSpec = tween(150)) // Stretch up high
        
            // Y-Axis Settle (Wiggle)
            launch { animateDragonScaleSpring(dragonScaleX) }

            // SNAP BACK TO REGULAR SIZE
            dragonScaleY.animateTo(1.0f, spring(dampingRatio = Spring.DampingRatioMediumBouncy))
        
            // The mood returns to IDLE once the height has sprung back to 1.
            dragonMood.value = "IDLE"

            speakIntermittent(phraseRandom, context, tts, "WAKE")
        
            // FALL DOWN ANIMATION (Launched in parallel)
            launch { resetDragonOffsetX(dragonOffsetX) }
            // The offset and rotation resets run in parallel as children of this coroutine, and
            // the one-second pause below does not wait for them.
            launch { resetDragonOffsetY(dragonOffsetY) }
            launch { wobbleDragonRotation(dragonRotation) }
        
            // Wait before unlocking the controls
            kotlinx.coroutines.delay(1000)

            // UNLOCK CONTROLS
            nookState.value = NookState.IDLE
        }
    } else if (nookState.value == NookState.IDLE) {
        // SLEEP SEQUENCE
        nookState.value = NookState.NAPPING
        
        // NAP VOICE
        speakIntermittent(phraseRandom, context, tts, "NAP")
        
        // The nap starts at once. The mood and the lullaby follow only after the dragon has moved
        // and curled up.
        triggerWobble(coroutineScope, pillowWobble)

        // The pixel gap to the pillow is divided by density because the offsets are in dp.
        // Example: pillow x 300, mascot x 540 and density 2.5 give −96 dp.
        coroutineScope.launch {
            // Relative position so the dragon travels to the pillow, not 0,0 of the screen
            val targetX = (pillowPos.value.x - mascotPos.value.x) / density.density
            
            // Target relative Y
            val targetY = (pillowPos.value.y - mascotPos.value.y) / density.density - 30f // Hover slightly above pillow

            // MOVE DRAGON TO PILLOW & ROTATE IN PARALLEL (Launch so rotation doesn't block movement)
            launch { moveDragonOffsetX(dragonOffsetX, targetX) }
            // Example: pillow y 800 px, mascot y 500 px, density 2 gives 150 − 30 = 120 dp.
            launch { moveDragonOffsetY(dragonOffsetY, targetY) }
            // Rotation runs alongside the move, so the one-second pause below covers both.
            launch { wiggleDragonRotation(dragonRotation) }
            
            // Wait roughly for arrival/spin start
            kotlinx.coroutines.delay(1000)

            // SNAP ROTATION VERTICAL & CURL UP
            // Animate to 360, then snap back to 0
            dragonRotation.animateTo(360f, animationSpec = tween(600, easing = EaseInOutQuad))
            // 360 degrees looks the same as 0, so the snap keeps later rotations starting from 0.
            dragonRotation.snapTo(0f)
            
            launch { squashForNap(dragonScaleX) } // Vertical Curl Up (scaleX)
            // The height springs down to 0.8 with a bounce. SLEEPING and the lullaby start only
            // after this spring settles.
            dragonScaleY.animateTo(0.8f, spring(dampingRatio = Spring.DampingRatioMediumBouncy)) // Curl down (visual drop)
            dragonMood.value = "SLEEPING"
            // toggleNap's wake branch stops this lullaby.
            SoundSynth.startLullaby()
        }
    }
}
    /**
     * Each of these accessors returns the holder's value. Reading it inside a composable makes
     * that composable recompose when the value changes.
     */
    private fun readActiveDragons(state: State<List<DragonHatchProgress>>): List<DragonHatchProgress> = state.value
    private fun readDragonEnabled(state: State<Boolean>): Boolean = state.value
    private fun readMoneyEnabled(state: State<Boolean>): Boolean = state.value
    private fun readSpaceEnabled(state: State<Boolean>): Boolean = state.value

/**
 * The nook's bottom navigation. The dragon tab is always on, and the money and space tabs follow
 * the two module flags.
 */
@Composable
fun DragonNookBottomBar(
    onNavigate: (NavKey) -> Unit,
    context: Context,
    moneyEnabled: State<Boolean>,
    spaceEnabled: State<Boolean>,
    tts: MutableState<TextToSpeech?>
) {
    // The local values hide the State parameters of the same names, so everything below uses plain
    // Booleans.
    val moneyEnabled = readMoneyEnabled(moneyEnabled)
    val spaceEnabled = readSpaceEnabled(spaceEnabled)
    
    // Tab labels are spoken through the shared speak helper and this screen's engine.
    KidBottomNavigation(
        currentScreen = KidDragonNook,
        dragonEnabled = true, // Always enabled
        moneyEnabled = moneyEnabled,
        spaceEnabled = spaceEnabled,
        onNavigate = onNavigate,
        speak = { text -> speak(context, tts, text) }
    )
}

/**
 * Mascot tap: while the dragon is not napping, it jumps, chirps and shows hearts, and a line is
 * spoken that depends on whether it has hatched.
 */
private fun onMascotTap(
    view: View,
    isHatched: Boolean,
    nookState: MutableState<NookState>,
    mascotJumpTrigger: MutableState<Int>,
    mascotPos: MutableState<Offset>,
    density: Density,
    calmMode: Boolean,
    particles: SnapshotStateList<Particle>,
    context: Context,
    tts: MutableState<TextToSpeech?>
) {
    if (nookState.value != NookState.NAPPING) {
        // The counter increment is what asks the mascot for one more jump.
        mascotJumpTrigger.value++
        SoundSynth.playChirp()
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)

        // Heart burst just above the mascot
        emitParticles(
            calmMode = calmMode,
            particles = particles,
            type = ParticleType.HEART,
            x = mascotPos.value.x,
            y = mascotPos.value.y - 40.dp.toPx(density),
            count = 4
        )

        // A hatched dragon roars a thank-you, and an egg asks for more stars so it can hatch.
        if (isHatched) {
            speak(context, tts, "Roooar! Thank you for playing in my nook, Lily!")
        } else {
            speak(context, tts, "I am still cozy in my egg! Gather more stars to help me hatch!")
        }
    }
}

/**
 * Draws the chest in its own box: a halo while a chest toy is active, the body and clasp, and a
 * lid that turns around the body's top-left corner.
 */
private fun DrawScope.drawTreasureChest(
    chestLidAngle: Animatable<Float, *>,
    activeToy: MutableState<String>,
    toyHaloAlpha: State<Float>
) {
    val width = size.width
    val height = size.height

    // 0. Toy Halo behind dragon
    val currentToy = activeToy.value
    // FEEDING and NONE get no halo on the chest, since the bowl has its own halo.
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
    val chestW = width * 0.8f
    // The body fills 80 percent of the width and the lower half, from 45 to 95 percent of the
    // height.
    val chestH = height * 0.5f
    val chestX = width * 0.1f
    val chestY = height * 0.45f
    
    // Chest body with dark outline
    drawRect(
        color = Color(0xFF8D6E63), // Brown chest body
        topLeft = Offset(chestX, chestY),
        size = Size(chestW, chestH)
    )
    // The outline is drawn after the fill, so the stroke stays visible.
    drawRect(
        color = Color(0xFF5D4037),
        topLeft = Offset(chestX, chestY),
        size = Size(chestW, chestH),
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
    // Compose rotates positive angles clockwise, so −70 turns the lid counterclockwise around the
    // hinge and lifts its right end.
    rotate(
        degrees = angle,
        pivot = Offset(chestX, chestY) // Rotate lid around left hinge
    ) {
        // Lid panel
        drawRect(
            color = Color(0xFFA1887F), // Light brown lid
            topLeft = Offset(width * 0.08f, height * 0.3f),
            size = Size(width * 0.84f, height * 0.15f)
        )
        drawRect(
            color = Color(0xFF5D4037),
            topLeft = Offset(width * 0.08f, height * 0.3f),
            size = Size(width * 0.84f, height * 0.15f),
            style = Stroke(width = 4f)
        )
    }
}

// Appends a heart outline to the path as two cubic curves meeting at (x, y + h).
private fun Path.heartTo(x: Float, y: Float, w: Float, h: Float) {
    // Example with x 0, y 0 and size 10: the path starts at (0, 2.5), the left lobe curves down to
    // the tip at (0, 10), and the right lobe comes back to (0, 2.5).
    cubicTo(x - w / 2, y - h / 2, x - w, y + h / 3, x, y + h)
    cubicTo(x + w, y + h / 3, x + w / 2, y - h / 2, x, y + h / 4)
}

/**
 * A 38 dp round emoji button. It gets a half-white disc when selected, and the whole circle can be
 * tapped.
 */
@Composable
fun ThemeButton(emoji: String, isSelected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .background(
                if (isSelected) Color.White.copy(alpha = 0.5f) else Color.Transparent,
                CircleShape,
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(emoji, fontSize = 20.sp)
    }
}

/**
 * Draws the five cosmetic choices, with NONE first. The choice that equals the stored cosmetic is
 * highlighted, and a tap goes to onCosmeticChosen.
 */
@Composable
private fun ColumnScope.CosmeticOptions(
    scope: CoroutineScope,
    repository: SophiaQuestRepository,
    phraseRandom: Random,
    context: Context,
    activeCosmetic: State<String>,
    tts: MutableState<TextToSpeech?>,
) {
    val options = listOf("NONE" to "❌", "PARTY_HAT" to "🥳", "BOW" to "🎀", "CROWN" to "👑", "SCARF" to "🧣")
    Row(
        modifier = Modifier.fillMaxHeight().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEach { (type, emoji) ->
            val isSelected = readActiveCosmetic(activeCosmetic) == type
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        if (isSelected) Color.Black.copy(alpha = 0.15f) else Color.Transparent,
                        CircleShape,
                    )
                    .clickable {
                        // Each option passes its own type, so the highlight moves only after
                        // activeCosmetic changes.
                        onCosmeticChosen(scope, repository, type, phraseRandom, context, tts)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(emoji, fontSize = 24.sp)
            }
        }
    }
}

/**
 * Plays a pop, saves the choice in a coroutine so the click is not held up, and may speak a
 * dress-up phrase.
 */
private fun onCosmeticChosen(
    scope: CoroutineScope,
    repository: SophiaQuestRepository,
    type: String,
    phraseRandom: Random,
    context: Context,
    tts: MutableState<TextToSpeech?>,
) {
    SoundSynth.playPop()
    scope.launch { SaveActiveCosmeticAction(repository, type).invoke() }
    speakIntermittent(phraseRandom, context, tts, "DRESS_UP")
}

/**
 * Launches the graduation flight in this scope and returns its Job, so the flight stops when this
 * scope is cancelled.
 */
private fun CoroutineScope.startGraduationFlight(
    dragonScaleY: Animatable<Float, AnimationVector1D>,
    dragonOffsetX: Animatable<Float, AnimationVector1D>,
    dragonOffsetY: Animatable<Float, AnimationVector1D>,
    repository: SophiaQuestRepository,
    activeDragonId: Long,
    dragonScaleX: Animatable<Float, AnimationVector1D>,
    graduationStep: MutableState<Int>,
    isGraduationCeremonyRunning: MutableState<Boolean>,
): Job = launch {
    runGraduationFlightAnimation(
        this, dragonScaleX, dragonScaleY, dragonOffsetX, dragonOffsetY,
        repository, activeDragonId,
        graduationStep, isGraduationCeremonyRunning,
    )
}

// The Dragon Nook screen's top-level helpers. These include
// small readers and writers for the screen's Compose state holders, plus a density-based
// pixel conversion and a text-to-speech helper that speaks sanitized phrases.

private fun readActiveDragon(activeDragonState: State<DragonHatchProgress?>) = activeDragonState.value

private fun readGraduatedDragons(graduatedDragonsState: State<List<DragonHatchProgress>>) = graduatedDragonsState.value

/**
 * Treats the Float as dp. For example, 80f at density 2.75 gives 220 px.
 */
private fun Float.toPx(density: Density): Float = this * density.density

/**
 * Takes the density as a parameter, so it works outside a Density receiver, for example in click
 * handlers and coroutines.
 */
private fun Dp.toPx(density: Density): Float = value * density.density

private fun readSoundVolumeStr(soundVolumeStr: State<String>) = soundVolumeStr.value

private fun readCalmModeStr(calmModeStr: State<String>) = calmModeStr.value

private fun readActiveCosmetic(activeCosmetic: State<String?>) = activeCosmetic.value

/**
 * The readers and writers below only get or set the holder's value. A write is seen by every
 * composable or canvas that reads the same holder.
 */
private fun readSkyTheme(skyTheme: MutableState<String>) = skyTheme.value

private fun writeSkyTheme(skyTheme: MutableState<String>, value: String) { skyTheme.value = value }

private fun readChestOpen(chestOpen: MutableState<Boolean>) = chestOpen.value

private fun writeChestOpen(chestOpen: MutableState<Boolean>, value: Boolean) { chestOpen.value = value }

private fun readToyBreatheScale(toyBreatheScale: State<Float>) = toyBreatheScale.value

private fun readToyHaloAlpha(toyHaloAlpha: State<Float>) = toyHaloAlpha.value

private fun readDragonMood(dragonMood: MutableState<String>) = dragonMood.value

private fun writeDragonMood(dragonMood: MutableState<String>, value: String) { dragonMood.value = value }

private fun readMascotJumpTrigger(mascotJumpTrigger: MutableState<Int>) = mascotJumpTrigger.value

private fun writeMascotJumpTrigger(mascotJumpTrigger: MutableState<Int>, value: Int) { mascotJumpTrigger.value = value }

private fun readNookState(nookState: MutableState<NookState>) = nookState.value

private fun writeNookState(nookState: MutableState<NookState>, value: NookState) { nookState.value = value }

private fun readActiveToy(activeToy: MutableState<String>) = activeToy.value

private fun writeActiveToy(activeToy: MutableState<String?>, value: String?) { activeToy.value = value }

private fun readPreparedGraduationIdStr(preparedGraduationIdStr: State<String>) = preparedGraduationIdStr.value

private fun readIsGraduationCeremonyRunning(isGraduationCeremonyRunning: MutableState<Boolean>) = isGraduationCeremonyRunning.value

private fun writeIsGraduationCeremonyRunning(isGraduationCeremonyRunning: MutableState<Boolean>, value: Boolean) { isGraduationCeremonyRunning.value = value }

private fun readGraduationStep(graduationStep: MutableState<Int>) = graduationStep.value

private fun writeGraduationStep(graduationStep: MutableState<Int>, value: Int) { graduationStep.value = value }

private fun readLayoutCoordinates(layoutCoordinates: MutableState<LayoutCoordinates?>) = layoutCoordinates.value

private fun writeLayoutCoordinates(layoutCoordinates: MutableState<LayoutCoordinates?>, coordinates: LayoutCoordinates?) { layoutCoordinates.value = coordinates }

private fun readParentWidth(parentWidth: MutableState<Float>) = parentWidth.value

private fun writeParentWidth(parentWidth: MutableState<Float>, value: Float) { parentWidth.value = value }

private fun readParentHeight(parentHeight: MutableState<Float>) = parentHeight.value

private fun writeParentHeight(parentHeight: MutableState<Float>, value: Float) { parentHeight.value = value }

private fun readSelectedStarIndex(selectedStarIndex: MutableState<Int?>) = selectedStarIndex.value

private fun writeSelectedStarIndex(selectedStarIndex: MutableState<Int?>, value: Int?) { selectedStarIndex.value = value }

private fun readBowlPos(bowlPos: MutableState<Offset>) = bowlPos.value

private fun writeBowlPos(bowlPos: MutableState<Offset>, value: Offset) { bowlPos.value = value }

private fun readChestPos(chestPos: MutableState<Offset>) = chestPos.value

private fun writeChestPos(chestPos: MutableState<Offset>, value: Offset) { chestPos.value = value }

private fun readPillowPos(pillowPos: MutableState<Offset>) = pillowPos.value

private fun writePillowPos(pillowPos: MutableState<Offset>, value: Offset) { pillowPos.value = value }

private fun readMascotPos(mascotPos: MutableState<Offset>) = mascotPos.value

private fun writeMascotPos(mascotPos: MutableState<Offset>, value: Offset) { mascotPos.value = value }

private fun readMouthPos(mouthPos: State<Offset>) = mouthPos.value

private fun readIsFoodFlying(isFoodFlying: MutableState<Boolean>) = isFoodFlying.value

private fun writeIsFoodFlying(isFoodFlying: MutableState<Boolean>, value: Boolean) { isFoodFlying.value = value }

private fun readFoodType(foodType: MutableState<String>) = foodType.value

private fun writeFoodType(foodType: MutableState<String>, value: String) { foodType.value = value }

private fun readFoodX(foodX: MutableState<Float>) = foodX.value

private fun writeFoodX(foodX: MutableState<Float>, value: Float) { foodX.value = value }

private fun readFoodY(foodY: MutableState<Float>) = foodY.value

private fun writeFoodY(foodY: MutableState<Float>, value: Float) { foodY.value = value }

private fun readIsBallInFlight(isBallInFlight: MutableState<Boolean>) = isBallInFlight.value

private fun writeIsBallInFlight(isBallInFlight: MutableState<Boolean>, value: Boolean) { isBallInFlight.value = value }

private fun readBallX(ballX: MutableState<Float>) = ballX.value

private fun writeBallX(ballX: MutableState<Float>, value: Float) { ballX.value = value }

private fun readBallY(ballY: MutableState<Float>) = ballY.value

private fun writeBallY(ballY: MutableState<Float>, value: Float) { ballY.value = value }

private fun readBallScaleX(ballScaleX: MutableState<Float>) = ballScaleX.value

private fun writeBallScaleX(ballScaleX: MutableState<Float>, value: Float) { ballScaleX.value = value }

private fun readBallScaleY(ballScaleY: MutableState<Float>) = ballScaleY.value

private fun writeBallScaleY(ballScaleY: MutableState<Float>, value: Float) { ballScaleY.value = value }

private fun readBallRestX(ballRestX: MutableState<Float>) = ballRestX.value

private fun writeBallRestX(ballRestX: MutableState<Float>, value: Float) { ballRestX.value = value }

private fun readBallRestY(ballRestY: MutableState<Float>) = ballRestY.value

private fun writeBallRestY(ballRestY: MutableState<Float>, value: Float) { ballRestY.value = value }

private fun readBallPrimaryColor(ballPrimaryColor: MutableState<Color>) = ballPrimaryColor.value

private fun writeBallPrimaryColor(ballPrimaryColor: MutableState<Color>, value: Color) { ballPrimaryColor.value = value }

private fun readBallSecondaryColor(ballSecondaryColor: MutableState<Color>) = ballSecondaryColor.value

private fun writeBallSecondaryColor(ballSecondaryColor: MutableState<Color>, value: Color) { ballSecondaryColor.value = value }

private fun readIsButterflyActive(isButterflyActive: MutableState<Boolean>) = isButterflyActive.value

private fun writeIsButterflyActive(isButterflyActive: MutableState<Boolean>, value: Boolean) { isButterflyActive.value = value }

private fun readButterflyX(butterflyX: MutableState<Float>) = butterflyX.value

private fun writeButterflyX(butterflyX: MutableState<Float>, value: Float) { butterflyX.value = value }

private fun readButterflyY(butterflyY: MutableState<Float>) = butterflyY.value

private fun writeButterflyY(butterflyY: MutableState<Float>, value: Float) { butterflyY.value = value }

private fun readIsFlyByActive(isFlyByActive: MutableState<Boolean>) = isFlyByActive.value

private fun writeIsFlyByActive(isFlyByActive: MutableState<Boolean>, value: Boolean) { isFlyByActive.value = value }

private fun readFlyByY(flyByY: MutableState<Float>) = flyByY.value

private fun writeFlyByY(flyByY: MutableState<Float>, value: Float) { flyByY.value = value }

private fun readFlyByEmoji(flyByEmoji: MutableState<String>) = flyByEmoji.value

private fun writeFlyByEmoji(flyByEmoji: MutableState<String>, value: String) { flyByEmoji.value = value }

private fun readActivePostcardDragon(activePostcardDragon: MutableState<DragonHatchProgress?>) = activePostcardDragon.value

private fun writeActivePostcardDragon(activePostcardDragon: MutableState<DragonHatchProgress?>, progress: DragonHatchProgress?) { activePostcardDragon.value = progress }

private fun readShowPostcardDialog(showPostcardDialog: MutableState<Boolean>) = showPostcardDialog.value

private fun writeShowPostcardDialog(showPostcardDialog: MutableState<Boolean>, value: Boolean) { showPostcardDialog.value = value }

private fun readFrameTick(frameTick: MutableState<Long>) = frameTick.value

private fun writeFrameTick(frameTick: MutableState<Long>, value: Long) { frameTick.value = value }

private fun readLastInteractionTime(lastInteractionTime: MutableState<Long>) = lastInteractionTime.value

private fun writeLastInteractionTime(lastInteractionTime: MutableState<Long>, value: Long) { lastInteractionTime.value = value }

private fun readLastZTime(lastZTime: MutableState<Long>) = lastZTime.value

private fun writeLastZTime(lastZTime: MutableState<Long>, value: Long) { lastZTime.value = value }

private fun readTts(tts: MutableState<TextToSpeech?>) = tts.value

private fun writeTts(tts: MutableState<TextToSpeech?>, speech: TextToSpeech?) { tts.value = speech }

/**
 * Speaks one phrase. QUEUE_FLUSH drops anything already queued, so the newest phrase wins. Nothing
 * is spoken while the engine holder is still empty.
 */
private fun speak(context: Context, tts: MutableState<TextToSpeech?>, text: String) {
    try {
        // Sanitize the phrase before it is spoken
        val safeText = TtsSanitizer.sanitize(text)
        readTts(tts)?.speak(safeText, TextToSpeech.QUEUE_FLUSH, null, null)
    } catch (e: Exception) {
        // A failure is logged with the original text under the TTS_BLOCKED tag, and nothing is
        // spoken.
        DevLogger.log(context, "TTS_BLOCKED", "Blocked phrase: '$text'", e)
    }
}

// Shakes the value back and forth with shrinking swings, then springs it back to rest.
private fun triggerWobble(scope: CoroutineScope, anim: Animatable<Float, AnimationVector1D>) {
    scope.launch {
        // Linear swings to 10, −10, 6 and −6 over 330 ms, then a spring with damping 0.5 back to
        // 0. A new animateTo on the same Animatable cancels one still running.
        anim.animateTo(10f, tween(60, easing = LinearEasing))
        anim.animateTo(-10f, tween(90, easing = LinearEasing))
        anim.animateTo(6f, tween(90, easing = LinearEasing))
        anim.animateTo(-6f, tween(90, easing = LinearEasing))
        anim.animateTo(0f, spring(dampingRatio = 0.5f))
    }
}

// Speaks a random phrase for the category on roughly one call in three.
private fun speakIntermittent(phraseRandom: Random, context: Context, tts: MutableState<TextToSpeech?>, category: String) {
    // nextInt(3) returns 0 one time in three, so two calls in three end here without speaking.
    if (phraseRandom.nextInt(3) != 0) {
        return
    }
    // Unknown categories give an empty list and stay silent.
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
        // Each phrase in the category has the same chance of being picked.
        val rawPhrase = phrases[phraseRandom.nextInt(phrases.size)]
        try {
            // The phrase is sanitized here and again inside speak. Any exception is swallowed.
            val safePhrase = TtsSanitizer.sanitize(rawPhrase)
            speak(context, tts, safePhrase)
        } catch (e: Exception) {
            // TTS errors are ignored
        }
    }
}

/**
 * Adds a burst of one particle type at (x, y). Each type sets its own velocity in px per second,
 * lifetime, default color and size, and the physics loop moves and fades them.
 */
private fun emitParticles(calmMode: Boolean, 
    particles: SnapshotStateList<Particle>, 
    type: ParticleType, 
    x: Float, 
    y: Float, 
    count: Int, 
    overrideColor: Color? = null
) {
    // Integer division halves bursts in calm mode. A count of 4 gives 2, and a count of 1 gives 0,
    // so single sparkles do not appear in calm mode.
    val actualCount = if (calmMode) count / 2 else count
    // A fresh Random for each burst decides each particle's speed and size.
    val random = Random()
    repeat(actualCount) {
        val vx: Float
        val vy: Float
        val durationMs: Long
        val defaultColor: Color
        val size: Float

        when (type) {
            ParticleType.SPARKLE -> {
                // Sparkles fly out in any direction at up to ±80 px per second on each axis and
                // live 600 ms.
                vx = (random.nextFloat() * 160f) - 80f
                vy = (random.nextFloat() * 160f) - 80f
                durationMs = 600L
                defaultColor = Color(0xFFFFD700)
                size = 4f + random.nextFloat() * 6f
            }
            ParticleType.HEART -> {
                // Hearts drift a little sideways, rise at 20 to 80 px per second and last 1.2 s.
                vx = (random.nextFloat() * 40f) - 20f
                vy = -(20f + random.nextFloat() * 60f)
                durationMs = 1200L
                defaultColor = Color(0xFFFF4081)
                size = 6f + random.nextFloat() * 8f
            }
            ParticleType.CRUMB -> {
                // Crumbs spread widely and rise at 50 to 250 px per second for 400 ms. The physics
                // loop applies no gravity.
                vx = (random.nextFloat() * 200f) - 100f
                vy = -(50f + random.nextFloat() * 200f)
                durationMs = 400L
                defaultColor = Color(0xFFE5A65D)
                size = 3f + random.nextFloat() * 5f
            }
            ParticleType.Z -> {
                // Zs always drift right and up, and last the longest at 1.5 s.
                vx = 10f + random.nextFloat() * 30f
                vy = -(10f + random.nextFloat() * 40f)
                durationMs = 1500L
                defaultColor = Color(0xFFB39DDB)
                size = 8f + random.nextFloat() * 10f
            }
        }

        // A color given by the caller replaces the type's default, which is how the confetti
        // cycles its colors.
        val finalColor = overrideColor ?: defaultColor
        // Particle count is capped, lower in calm mode
        if (particles.size < if (calmMode) 20 else 40) {
            // The cap is checked for each particle, so a burst stops adding once the list holds
            // 40, or 20 in calm mode. spawnTime starts the lifetime clock.
            particles.add(
                Particle(
                    type = type,
                    x = x,
                    y = y,
                    vx = vx,
                    vy = vy,
                    color = finalColor,
                    spawnTime = System.currentTimeMillis(),
                    durationMs = durationMs,
                    size = size
                )
            )
        }
    }
}

/**
 * The nook's tap detector. Plain values such as skyStarsCount are fixed when the handler is built,
 * while the state holders are read at tap time. A tap is checked in this order: a night-sky star,
 * then a bubble, then the resting ball.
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
    /**
     * Runs inside the pointer scope, so dp.toPx below uses that scope's own density.
     */
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures suspends for as long as the pointer input runs, calling the lambda
        // once for each completed tap.
        detectTapGestures { offset ->
            if (readSkyTheme(skyThemeState) == "NIGHT" && skyStarsCount > 0) {
                // Stars are checked in index order, and the first one within 32 dp of the tap
                // wins.
                var tappedStarIdx: Int? = null
                // Only visible stars can be tapped, up to the 100 stored positions.
                val sz = minOf(skyStarsCount, skyStarPositions.size)
                for (i in 0 until sz) {
                    val s = skyStarPositions[i]
                    val dist = (offset - s).getDistance()
                    if (dist < 32.dp.toPx()) {
                        tappedStarIdx = i
                        break
                    }
                }
                if (tappedStarIdx != null) {
                    val sel = readSelectedStarIndex(selectedStarIndexState)
                    // The first tap selects a star, and tapping it again deselects it. Tapping
                    // another star joins the two and moves the selection there. Example: with star
                    // 3 selected, tapping star 1 adds (1, 3) and selects star 1.
                    if (sel == null) {
                        writeSelectedStarIndex(selectedStarIndexState, tappedStarIdx)
                        SoundSynth.playRandomPop()
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    } else if (sel == tappedStarIdx) {
                        writeSelectedStarIndex(selectedStarIndexState, null)
                        SoundSynth.playPop()
                    } else {
                        // The smaller index always comes first, so (3, 1) and (1, 3) are the same
                        // entry.
                        val connection = if (sel < tappedStarIdx) Pair(sel, tappedStarIdx) else Pair(tappedStarIdx, sel)
                        // A pair already joined gets no sound or sparkles, but the selection still
                        // moves.
                        if (!customConnections.contains(connection)) {
                            customConnections.add(connection)
                            SoundSynth.playChirp()
                            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                            // The sparkles appear halfway between the two stars.
                            val midX = (skyStarPositions[sel].x + skyStarPositions[tappedStarIdx].x) / 2f
                            val midY = (skyStarPositions[sel].y + skyStarPositions[tappedStarIdx].y) / 2f
                            emitParticles(calmMode, particles, ParticleType.SPARKLE, midX, midY, 4)
                        }
                        writeSelectedStarIndex(selectedStarIndexState, tappedStarIdx)
                    }
                    // A star tap ends the handling, so bubbles and the ball are not checked for
                    // this tap.
                    return@detectTapGestures
                } else {
                    // A night tap away from any star clears the selection, and the checks go on to
                    // bubbles and the ball.
                    writeSelectedStarIndex(selectedStarIndexState, null)
                }
            }
            if (readActiveToy(activeToyState) == "BUBBLES") {
                var tappedBubble: Bubble? = null
                for (b in activeBubbles) {
                    val dx = offset.x - b.x
                    val dy = offset.y - b.y
                    val distTap = sqrt(dx * dx + dy * dy)
                    // Tap target is the bubble's radius plus 12dp, but never under 40dp.
                    val tapThreshold = max(b.radius + 12.dp.toPx(), 40.dp.toPx())
                    // The first bubble in list order within the threshold is popped. Example at
                    // density 2 with radius 30: max(30 + 24, 80) = 80 px.
                    if (distTap <= tapThreshold) {
                        tappedBubble = b
                        break
                    }
                }
                if (tappedBubble != null) {
                    // Only marks the bubble. The physics loop removes it on the next frame.
                    tappedBubble.isPopped = true
                    SoundSynth.playRandomPop()
                    emitParticles(calmMode, particles, ParticleType.SPARKLE, tappedBubble.x, tappedBubble.y, 4)
                    view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                }
            }
            // The ball can be tapped only while it rests. Comparing squared distances avoids a
            // square root. Example: at density 2 the radius is 48 px, so a tap 30 px over and 30
            // px down gives 1800 ≤ 2304 and counts as a hit.
            if (readActiveToy(activeToyState) == "BALL" && !readIsBallInFlight(isBallInFlightState)) {
                val ballTapRadius = 24.dp.toPx()
                val dxB = offset.x - readBallX(ballXState)
                val dyB = offset.y - readBallY(ballYState)
                if (dxB * dxB + dyB * dyB <= ballTapRadius * ballTapRadius) {
                    // Tapping the resting ball starts a rally bop.
                    bopBallRally(
                        coroutineScope = coroutineScope,
                        isBallInFlight = isBallInFlightState,
                        lastInteractionTime = lastInteractionTimeState,
                        view = view,
                        ballX = ballXState,
                        ballY = ballYState,
                        mascotPos = mascotPosState,
                        density = this@DragonNookTapHandler.density,
                        dragonMood = dragonMoodState,
                        mascotJumpTrigger = mascotJumpTriggerState,
                        calmMode = calmMode,
                        particles = particles,
                        ballRestX = ballRestXState,
                        ballRestY = ballRestYState,
                        ballScaleY = ballScaleYState,
                        ballScaleX = ballScaleXState,
                    )
                }
            }
        }
    }
}

/**
 * Switches to the next active dragon in the list, wrapping round at the end, then chirps, ticks
 * and speaks the new name.
 */
internal class MeetNextDragonAction(
    private val repository: SophiaQuestRepository,
    private val view: View,
    private val activeDragonsState: State<List<DragonHatchProgress>>,
    private val activeDragonState: State<DragonHatchProgress?>,
    private val context: Context,
    private val ttsState: MutableState<TextToSpeech?>
) {
    suspend fun invoke() {
        // The index is −1 when no dragon is active or the active one is not in the list, and then
        // nothing happens.
        val currentIndex = readActiveDragons(activeDragonsState).indexOfFirst { it.id == readActiveDragon(activeDragonState)?.id }
        if (currentIndex != -1) {
            // The index wraps round. For example, with three dragons, index 2 moves to 0.
            val nextIndex = (currentIndex + 1) % readActiveDragons(activeDragonsState).size
            repository.selectActiveDragon(readActiveDragons(activeDragonsState)[nextIndex].id)
            SoundSynth.playChirp()
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            // The name spoken is the one at nextIndex in the list.
            speak(context, ttsState, "Meet ${readActiveDragons(activeDragonsState)[nextIndex].dragonName}!")
        }
    }
}

/**
 * A four-second sky fly-by with a spoken announcement. The emoji moves from −150 px to 150 px past
 * the parent width with EaseInOutSine, leaving a sparkle on each frame while it is on screen, then
 * the active flag is cleared.
 */
suspend fun runFlyByAnimation(
    flyByX: Animatable<Float, AnimationVector1D>,
    context: Context,
    tts: MutableState<TextToSpeech?>,
    parentWidth: MutableState<Float>,
    flyByY: MutableState<Float>,
    calmMode: Boolean,
    particles: SnapshotStateList<Particle>,
    isFlyByActive: MutableState<Boolean>,
) {
    // Starts the crossing 150 px left of the screen.
    flyByX.snapTo(-150f)
    SoundSynth.playChirp()
    speak(
        context,
        tts,
        "Look up in the sky, Mira! A graduated dragon is flying by!",
    )
    // The end point is read once, at the start of the crossing.
    flyByX.animateTo(
        targetValue = readParentWidth(parentWidth) + 150f,
        animationSpec = tween(4000, easing = EaseInOutSine),
    ) {
        // The block runs on every animation frame. Sparkles appear only while x is inside the
        // parent width, and in calm mode 1 halves to 0.
        if (value > 0f && value < readParentWidth(parentWidth)) {
            emitParticles(
                calmMode,
                particles,
                ParticleType.SPARKLE,
                value,
                readFlyByY(flyByY),
                1,
            )
        }
    }
    // Only cleared here. Setting the flag to true is left to the caller.
    writeIsFlyByActive(isFlyByActive, false)
}

/**
 * Speaks the same pep-talk as the step-1 card, and only while the ceremony runs at step 1.
 */
private fun graduationSpeech(
    dragonName: String,
    isGraduationCeremonyRunning: MutableState<Boolean>,
    graduationStep: MutableState<Int>,
    context: Context,
    tts: MutableState<TextToSpeech?>
) {
    if (isGraduationCeremonyRunning.value && graduationStep.value == 1) {
        speak(
            context,
            tts,
            "Look how big $dragonName grew! " +
                    "All your taking-care-of-yourself helped $dragonName learn to fly. " +
                    "Today $dragonName joins the Dragon Sky — want to watch the first big flight?"
        )
    }
}

/**
 * A disposable result whose dispose shuts down the engine in the holder, when there is one.
 */
class TtsDisposableEffectResult(
    private val tts: MutableState<TextToSpeech?>,
) : DisposableEffectResult {
    override fun dispose() {
        readTts(tts)?.shutdown()
    }
}

/**
 * The medium-bouncy spring overshoots 0.8 and settles back, which gives the wake stretch its
 * wobble.
 */
private suspend fun animateDragonScaleX(dragonScaleX: Animatable<Float, AnimationVector1D>) {
    dragonScaleX.animateTo(
        targetValue = 0.8f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
    )
}

/**
 * Moves the dragon 120 dp right over 800 ms, toward the bowl during feeding.
 */
private suspend fun advanceDragonOffsetX(dragonOffsetX: Animatable<Float, AnimationVector1D>) {
    dragonOffsetX.animateTo(
        targetValue = 120f,
        animationSpec = androidx.compose.animation.core.tween(durationMillis = 800, easing = EaseInOutSine)
    )
}

/**
 * Brings the dragon back to 0 over the same 800 ms.
 */
private suspend fun returnDragonOffsetX(dragonOffsetX: Animatable<Float, AnimationVector1D>) {
    dragonOffsetX.animateTo(0f, androidx.compose.animation.core.tween(800, easing = EaseInOutSine))
}

// Feeds the dragon from the bowl: the dragon leans over, an apple or (one time in three) a banana
// is tossed from the bowl to its mouth, it chomps with a shower of crumbs, and the nook goes back
// to what it was doing. A banana gets a silly "bleh" face and a head shake.
private fun dragonNookFeedDragon(
    fruitWobble: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
    nookState: MutableState<NookState>,
    isFoodFlying: MutableState<Boolean>,
    lastInteractionTime: MutableState<Long>,
    foodType: MutableState<String>,
    dragonOffsetX: Animatable<Float, AnimationVector1D>,
    dragonOffsetY: Animatable<Float, AnimationVector1D>,
    calmMode: Boolean,
    view: View,
    dragonRotation: Animatable<Float, AnimationVector1D>,
    bowlPos: MutableState<Offset>,
    mascotPos: MutableState<Offset>,
    density: Density,
    foodX: MutableState<Float>,
    foodY: MutableState<Float>,
    dragonMood: MutableState<String>,
    particles: SnapshotStateList<Particle>,
    phraseRandom: Random,
    context: Context,
    tts: MutableState<TextToSpeech?>,
    mascotJumpTrigger: MutableState<Int>,
    activeToy: MutableState<String>
) {
    // A sleeping dragon does not eat, and one fruit flies at a time.
    if (nookState.value == NookState.NAPPING || isFoodFlying.value) return
    // Marks the interaction time and shakes the bowl before the fruit is picked.
    lastInteractionTime.value = System.currentTimeMillis()
    triggerWobble(scope, fruitWobble)

    // A banana one time in three, an apple otherwise.
    val fruit = if (KRandom.nextInt(3) == 0) "BANANA" else "APPLE"
    // The current toy and state are saved so feeding can happen in the middle of play. Example:
    // during BALL with TOY_ACTIVE, the nook switches to FEEDING and then back to BALL and
    // TOY_ACTIVE.
    val previousToy = activeToy.value
    val previousState = nookState.value
    foodType.value = fruit
    activeToy.value = "FEEDING"
    nookState.value = NookState.FEEDING
    // Set right away, so another tap on the bowl, chest or pillow before the coroutine runs is
    // turned away.
    isFoodFlying.value = true

    scope.launch {
        // The dragon leans toward the bowl while the fruit flies up to its open mouth.
        launch { advanceDragonOffsetX(dragonOffsetX) }
        // The mouth stays open for the whole flight.
        dragonMood.value = "OPEN_MOUTH"
        // The bowl center at launch is where the flight starts.
        val start = bowlPos.value
        val flight = Animatable(0f)
        // An 800 ms arc with EaseOutQuad. It moves straight toward the mouth and adds a 60 dp lift
        // that peaks halfway.
        flight.animateTo(1f, tween(800, easing = EaseOutQuad)) {
            // The mouth is read every frame, so the fruit follows the leaning dragon.
            val mouthX = mascotPos.value.x + dragonOffsetX.value.dp.toPx(density)
            // The target is 40 dp above the shifted dragon's center, the same spot the confetti
            // uses.
            val mouthY = mascotPos.value.y + dragonOffsetY.value.dp.toPx(density) - 40.dp.toPx(density)
            // Example: bowl (300, 1400), mouth (540, 900), value 0.5 gives x 420 and y 1150 minus
            // 60 dp.
            foodX.value = start.x + (mouthX - start.x) * value
            foodY.value = start.y + (mouthY - start.y) * value - sin(value * PI.toFloat()) * 60.dp.toPx(density)
        }

        // Chomp!
        SoundSynth.playChomp()
        // The chomp: a crunch sound, a haptic tick and 8 crumbs, or 4 in calm mode, where the
        // fruit ended up.
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        emitParticles(calmMode, particles, ParticleType.CRUMB, foodX.value, foodY.value, count = 8)
        // The phrase category depends on the fruit, and is spoken on the one-in-three roll.
        speakIntermittent(phraseRandom, context, tts, if (fruit == "BANANA") "FEED_BANANA" else "FEED_APPLE")
        mascotJumpTrigger.value += 1
        // The flags and the saved toy are restored before the dragon walks back, so new taps are
        // accepted while it returns.
        isFoodFlying.value = false
        activeToy.value = previousToy
        nookState.value = previousState

        // A banana gets the BLEH face and a head wobble, and an apple goes straight back to IDLE.
        if (fruit == "BANANA") {
            dragonMood.value = "BLEH"
            launch { wobbleDragonRotation(dragonRotation) }
        } else {
            dragonMood.value = "IDLE"
        }
        // The mood goes back to IDLE only after the 800 ms return, which ends any BLEH face.
        returnDragonOffsetX(dragonOffsetX)
        dragonMood.value = "IDLE"
    }
}
