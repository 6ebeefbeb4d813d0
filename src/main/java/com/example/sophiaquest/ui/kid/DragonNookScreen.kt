package com.example.sophiaquest.ui.kid

import android.speech.tts.TextToSpeech
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameMillis
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.utils.AppMusicManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random as KRandom

@Composable
fun DragonNookScreen(
    onNavigate: (NavKey) -> Unit,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // The factory runs only when no DragonNookViewModel exists yet for this owner. A different
    // repository passed later does not replace the existing one.
    val viewModel: DragonNookViewModel = viewModel(
        factory = viewModelFactory {
            initializer { DragonNookViewModel(repository) }
        }
    )
    
    val activeDragon by viewModel.activeDragon.collectAsState(initial = null)
    // Starts empty, so the fly-by loop sees no graduated dragons until the first emission.
    val graduatedDragons by repository.allDragons
        .map { dragons -> dragons.filter { it.isGraduated } }
        .collectAsState(initial = emptyList())
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    
    val density = LocalDensity.current

    val soundVolumeStr by repository.getSettingFlow("sound_volume", "1.0").collectAsState(initial = "1.0")
    // An unparsable stored value falls back to full volume, so "abc" plays at 1.0.
    val soundVolume = soundVolumeStr.toFloatOrNull() ?: 1.0f
    val calmModeStr by repository.getSettingFlow("calm_mode", "false").collectAsState(initial = "false")
    // Only the exact text "true" turns calm mode on.
    val calmMode = calmModeStr == "true"
    val activeCosmetic by repository.getSettingFlow("active_cosmetic", "NONE").collectAsState(initial = "NONE")

    // Sync volume changes while music is playing
    LaunchedEffect(soundVolume) {
        AppMusicManager.setVolume(soundVolume)
    }

    // Play ambient nook music on entry after a short delay
    LaunchedEffect(context) {
        // The volume captured at launch is used here, and later changes go through the setVolume
        // effect above. Keyed on context, so a new context restarts the music.
        delay(300)
        AppMusicManager.playNookMusic(context, soundVolume)
    }

    // Stop music when leaving the Nook
    DisposableEffect(Unit) {
        // Keyed on Unit, so the music stops only when the screen leaves composition.
        onDispose { AppMusicManager.stopClassicalMusic() }
    }
    
    // Day/Night Cycle
    val initialSkyTheme = remember {
        // Hours 6–16 are DAY, 17–19 DUSK and 20–5 NIGHT, so 17:30 gives DUSK. The hour is read
        // once per composition and is not updated while the screen stays open.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        when {
            hour in 6..16 -> "DAY"
            hour in 17..19 -> "DUSK"
            else -> "NIGHT"
        }
    }
    var skyTheme by remember { mutableStateOf(initialSkyTheme) }

    // Chest & Pillow Animations
    val pillowWobble = remember { Animatable(0f) }
    val chestWobble = remember { Animatable(0f) }
    val fruitWobble = remember { Animatable(0f) }
    val chestLidAngle = remember { Animatable(0f) }
    var chestOpen by remember { mutableStateOf(false) }

    // Idle Toys Animations
    val infiniteTransition = rememberInfiniteTransition(label = "IdleToys")
    val toyBreatheScale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.04f,
        animationSpec = infiniteRepeatable(animation = tween(2000, easing = EaseInOutSine), repeatMode = RepeatMode.Reverse),
        label = "ToyBreathe"
    )
    val toyHaloAlpha by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 0.3f,
        animationSpec = infiniteRepeatable(animation = tween(1500, easing = EaseInOutSine), repeatMode = RepeatMode.Reverse),
        label = "ToyHalo"
    )
    
    // Mascot Animation States
    val dragonOffsetX = remember { Animatable(0f) }
    val dragonOffsetY = remember { Animatable(0f) }
    val dragonScaleX = remember { Animatable(1f) }
    val dragonScaleY = remember { Animatable(1f) }
    val dragonRotation = remember { Animatable(0f) }
    var dragonMood by remember { mutableStateOf("IDLE") }
    var mascotJumpTrigger by remember { mutableStateOf(0) }
    var nookState by remember { mutableStateOf(NookState.IDLE) }
    var activeToy by remember { mutableStateOf("NONE") }
    
    // Graduation Ceremony states
    val preparedGraduationIdStr by repository.getSettingFlow("prepare_graduation_id", "").collectAsState(initial = "")
    var isGraduationCeremonyRunning by remember { mutableStateOf(false) }
    var graduationStep by remember { mutableStateOf(1) }

    // With no active dragon this is -1, so a prepared id can only match once a dragon has loaded.
    val activeDragonId = activeDragon?.id ?: -1L

    // Watch for prepared graduation ID
    LaunchedEffect(preparedGraduationIdStr, activeDragonId) {
        // The isNotEmpty check keeps an unset setting from starting anything. The running check
        // stops a repeated emission from resetting graduationStep to 1 mid-ceremony. Ids are
        // compared as text, so "42" matches dragon 42.
        if (preparedGraduationIdStr.isNotEmpty() && preparedGraduationIdStr == activeDragonId.toString() && !isGraduationCeremonyRunning) {
            isGraduationCeremonyRunning = true
            graduationStep = 1
        }
    }

    // Geometry positions
    var layoutCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var parentWidth by remember { mutableStateOf(0f) }
    var parentHeight by remember { mutableStateOf(0f) }
    // The fixed seed gives the same star layout on every recomputation. Only a size change moves
    // the stars, and then only proportionally. Before the first layout, 800x600 is used.
    val skyStarPositions = remember(parentWidth, parentHeight) {
        val random = Random(42)
        List(100) {
            // x spans 5%–95% of the width and y spans 5%–30% of the height, which keeps the stars
            // in the upper sky band.
            Offset(
                x = (random.nextFloat() * 0.9f + 0.05f) * if (parentWidth > 0) parentWidth else 800f,
                y = (random.nextFloat() * 0.25f + 0.05f) * if (parentHeight > 0) parentHeight else 600f
            )
        }
    }
    val customConnections = remember { mutableStateListOf<Pair<Offset, Offset>>() }
    var selectedStarIndex by remember { mutableStateOf<Int?>(null) }
    var bowlPos by remember { mutableStateOf(Offset.Zero) }
    var chestPos by remember { mutableStateOf(Offset.Zero) }
    var pillowPos by remember { mutableStateOf(Offset.Zero) }
    var mascotPos by remember { mutableStateOf(Offset.Zero) }

    // Dragon's mouth global position
    val mouthPos by remember {
        derivedStateOf {
            // s is 28% of the shorter side and br is 24% of s. On a 1000x800 px box, s = 224 and
            // br ≈ 53.8, so the mouth sits about 134 px above the mascot centre.
            val s = min(parentWidth, parentHeight) * 0.28f
            val br = s * 0.24f
            val cx = mascotPos.x + 0f
            val cy = mascotPos.y + 0f
            Offset(cx, cy + -br * 2.5f) // mouth is ~2.5*baseRadius above center
        }
    }

    // Food flying animation states
    var isFoodFlying by remember { mutableStateOf(false) }
    var foodType by remember { mutableStateOf("APPLE") }
    var foodX by remember { mutableStateOf(0f) }
    var foodY by remember { mutableStateOf(0f) }

    // Ball bounce state
    var isBallInFlight by remember { mutableStateOf(false) }
    var ballX by remember { mutableStateOf(0f) }
    var ballY by remember { mutableStateOf(0f) }
    var ballScaleX by remember { mutableStateOf(1f) }
    var ballScaleY by remember { mutableStateOf(1f) }
    var ballRestX by remember { mutableStateOf(0f) }
    var ballRestY by remember { mutableStateOf(0f) }
    var ballPrimaryColor by remember { mutableStateOf(Color(0xFF2196F3)) }
    var ballSecondaryColor by remember { mutableStateOf(Color(0xFFFFEB3B)) }

    // Butterfly flutter states
    var isButterflyActive by remember { mutableStateOf(false) }
    var butterflyX by remember { mutableStateOf(0f) }
    var butterflyY by remember { mutableStateOf(0f) }

    // Random Fly-by states
    var isFlyByActive by remember { mutableStateOf(false) }
    val flyByX = remember { Animatable(-200f) }
    var flyByY by remember { mutableStateOf(100f) }
    var flyByEmoji by remember { mutableStateOf("🐉") }
    
    // Postcard feature states
    var activePostcardDragon by remember { mutableStateOf<DragonHatchProgress?>(null) }
    var showPostcardDialog by remember { mutableStateOf(false) }


    // Particle system
    val particles = remember { mutableStateListOf<Particle>() }

    // Bubble system for water bowl
    val activeBubbles = remember { mutableStateListOf<Bubble>() }

    // Per-frame tick
    var frameTick by remember { mutableStateOf(0L) }

    // Single-loop physics update: particles + bubbles in one withFrameMillis loop
    LaunchedEffect(Unit) {
        while (true) {
            // withFrameMillis suspends until the next frame, and writing frameTick here
            // invalidates every Canvas that reads it, which is what keeps the clouds, balls and
            // mascot animating.
            withFrameMillis { frameTimeMs ->
                frameTick = frameTimeMs
                // Particle and bubble spawn times are compared against this wall-clock value, not
                // frameTimeMs, so spawnTime must be set from System.currentTimeMillis() as well.
                val now = System.currentTimeMillis()
                // The step is fixed rather than measured, so velocities act as pixels per second
                // only at 60 fps; at 120 fps a particle covers twice the distance per real second.
                val dt = 0.016f // ~60fps

                // Update particles
                val iter = particles.iterator()
                while (iter.hasNext()) {
                    val p = iter.next()
                    val elapsed = now - p.spawnTime
                    if (elapsed >= p.durationMs) {
                        iter.remove()
                    } else {
                        p.x += p.vx * dt
                        p.y += p.vy * dt
                        // The fade is linear over the lifetime: halfway through a 1000 ms
                        // particle, alpha is 0.5.
                        p.alpha = (1f - elapsed.toFloat() / p.durationMs).coerceIn(0f, 1f)
                    }
                }

                // Update bubbles
                val bIter = activeBubbles.iterator()
                while (bIter.hasNext()) {
                    val b = bIter.next()
                    if (b.isPopped) {
                        bIter.remove()
                    } else {
                        b.y -= b.speed * dt
                        val elapsed = (now - b.spawnTime) / 1000f
                        // Each frame nudges x by up to 0.8 px along a sine, so a bubble sways as
                        // it rises.
                        b.x += sin(b.sinSpeed * elapsed + b.sinOffset) * 0.8f
                        // A bubble is dropped once it is two radii above the top, e.g. y < −20 for
                        // radius 10.
                        if (b.y < -b.radius * 2) bIter.remove()
                    }
                }
            }
        }
    }

    var lastInteractionTime by remember { mutableStateOf(System.currentTimeMillis()) }
    var lastTapTime by remember { mutableStateOf(0L) }
    
    // TTS for icon descriptions
    var tts by remember { mutableStateOf<TextToSpeech?>(null) }
    
    LaunchedEffect(Unit) {
        // The language is set only on successful init. The callback reads tts, which is assigned
        // by the time init reports back.
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.setLanguage(Locale.getDefault())
            }
        }
    }
    
    DisposableEffect(Unit) {
        onDispose {
            // Releases the speech engine when the screen leaves composition.
            tts?.shutdown()
        }
    }
    
    val phraseRandom = remember { Random() }

    // Graduation particle confetti loop
    LaunchedEffect(isGraduationCeremonyRunning, graduationStep) {
        // Keyed on both values, so this loop starts when step 2 begins. It ends once either value
        // changes, because the while condition is re-read every 30 ms.
        if (isGraduationCeremonyRunning && graduationStep == 2) {
            var tick = 0
            val confettiColors = listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Magenta)
            while (isGraduationCeremonyRunning && graduationStep == 2) {
                // Emit confetti just above the mascot's current position
                val rx = mascotPos.x + dragonOffsetX.value.dp.toPx()
                val ry = mascotPos.y + dragonOffsetY.value.dp.toPx() - 40.dp.toPx()
                // Two particles every 30 ms is about 67 per second. Colours cycle by tick, so tick
                // 5 is red again.
                emitParticles(calmMode, particles, ParticleType.SPARKLE, rx, ry, 2, confettiColors[tick % confettiColors.size])
                tick++
                delay(30)
            }
        }
    }

    // Random Fly-by loop
    LaunchedEffect(graduatedDragons) {
        // Because this effect is keyed on the list, any change to the graduated dragons cancels it
        // and restarts the 30 s wait.
        delay(30000)
        while (true) {
            // One check every 30 s with a 1-in-3 chance gives roughly one fly-by per 90 s. No
            // fly-by starts unless the nook is idle.
            if (graduatedDragons.isNotEmpty() && !isFlyByActive && nookState == NookState.IDLE && KRandom.nextInt(3) == 0) {
                val randomDragon = graduatedDragons.random(KRandom)
                // Determine emoji based on dragon type
                val emoji = when {
                    randomDragon.dragonType.contains("Fire", true) -> "🔥"
                    randomDragon.dragonType.contains("Water", true) -> "💧"
                    randomDragon.dragonType.contains("Wind", true) -> "🌪️"
                    randomDragon.dragonType.contains("Light", true) -> "✨"
                    else -> "🌿"
                }
                flyByEmoji = "${emoji}🐉"
                flyByY = (KRandom.nextFloat() * 0.25f + 0.05f) * (if (parentHeight > 0) parentHeight else 600f)
                isFlyByActive = true
                // The flight runs in the screen scope, so it finishes even if this effect
                // restarts. isFlyByActive is cleared only after the full 8 s flight ends.
                scope.launch {
                    flyByX.snapTo(-200f)
                    if (!calmMode) {
                        emitParticles(calmMode, particles, ParticleType.DUST, flyByX.value, flyByY, 15, Color.White)
                    }
                    // The emoji starts 200 px off the left edge and ends 200 px off the right. On
                    // a 1000 px wide box it covers 1400 px in 8 s, about 175 px/s.
                    flyByX.animateTo(parentWidth + 200f, tween(8000, easing = LinearEasing))
                    isFlyByActive = false
                }
            }
            delay(30000)
        }
    }

    // Index 0 is the top gradient colour and is reused for the moon's shadow disk.
    val skyColors = when (skyTheme) {
        "DUSK" -> listOf(Color(0xFFE65100), Color(0xFFFFB74D), Color(0xFF6A1B9A))
        "NIGHT" -> listOf(Color(0xFF0D1B2A), Color(0xFF1B263B), Color(0xFF0F172A))
        else -> listOf(Color(0xFF80DEEA), Color(0xFFB2EBF2), Color(0xFFE0F7FA))
    }
    
    val floorBrush = when (skyTheme) {
        "DUSK" -> Brush.verticalGradient(listOf(Color(0xFF5D4037), Color(0xFF3E2723)))
        "NIGHT" -> Brush.verticalGradient(listOf(Color(0xFF3F51B5), Color(0xFF1A237E)))
        else -> Brush.verticalGradient(listOf(Color(0xFFFFF176), Color(0xFFFBC02D)))
    }

    val activeDragons by viewModel.activeDragons.collectAsState(initial = emptyList())
    
    val dragonName = activeDragon?.dragonName ?: "Dragon Egg"
    val dragonType = activeDragon?.dragonType ?: "Egg"
    val isHatched = activeDragon?.isHatched ?: false
    val stage = activeDragon?.stage ?: "EGG"
    val skyStarsCount = activeDragon?.skyStarsCount ?: 0
    
    val earnedStars = activeDragon?.earnedStars ?: 0
    val requiredStars = activeDragon?.requiredStars ?: 10
    // This is progress toward hatching. With 4 of 10 stars it is 0.4, and extra stars are clamped
    // to 1.
    val progressPercent = (earnedStars.toFloat() / requiredStars).coerceIn(0f, 1f)

    repository.isDragonLayerEnabled().collectAsState(initial = false)
    val moneyEnabled by repository.isMoneyLayerEnabled().collectAsState(initial = false)
    val spaceEnabled by repository.isModuleEnabled("space").collectAsState(initial = false)
    
    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            BottomNavBar(
                currentRoute = "nook",
                moneyEnabled = moneyEnabled,
                spaceEnabled = spaceEnabled,
                onNavigate = { route ->
                    Haptics.nav(context, getNavFeatureType(route))
                    onNavigate(route)
                },
                onSpeak = { text -> tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null) }
            )
        }
    ) { paddingValues ->
        // --- 1. ROOT CONTAINER ---
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .onGloballyPositioned { coords ->
                    parentWidth = coords.size.width.toFloat()
                    // The size is in pixels and refreshed on every layout pass. Stars, fly-bys and
                    // the celestial bodies read it.
                    parentHeight = coords.size.height.toFloat()
                    bowlPos = Offset(bowlPos.x, 0f)
                }
                .pointerInput(Unit) {
                    detectDragGestures(
                        onDragStart = { offset ->
                            // --- TAP DETECTION ---
                            val radius = 80f 
                            val mascotHit = distance(offset, mascotPos) < radius
                            val bowlHit = distance(offset, bowlPos) < radius
                            val chestHit = distance(offset, chestPos) < radius
                            val pillowHit = distance(offset, pillowPos) < radius


                            val starHit = selectedStarIndex?.let { idx ->
                                if (distance(offset, skyStarPositions[idx]) < radius / 2) idx else null
                            }

                            when {
                                mascotHit -> {
                                    Haptics.bodyPetVibrant(context)
                                    emitParticles(calmMode, particles,ParticleType.HEART, offset.x, offset.y, 5, Color(0xFFE91E63))
                                    nookState = NookState.EATING
                                    lastInteractionTime = System.currentTimeMillis()
                                }
                                bowlHit -> {
                                    Haptics.eat(context)
                                    nookState = NookState.EATING
                                    lastInteractionTime = System.currentTimeMillis()
                                }
                                chestHit -> {
                                    Haptics.play(context)
                                    // Each chest tap flips the lid state, so two taps return it to
                                    // closed.
                                    chestOpen = !chestOpen
                                    nookState = NookState.PLAYING
                                    lastInteractionTime = System.currentTimeMillis()
                                }
                                pillowHit -> {
                                    Haptics.tap(context)
                                    nookState = NookState.RESTING
                                    lastInteractionTime = System.currentTimeMillis()
                                }
                                starHit != null -> {
                                    Haptics.trail(context)
                                    emitParticles(calmMode, particles,ParticleType.STAR_TRAIL, offset.x, offset.y, 3)
                                    lastInteractionTime = System.currentTimeMillis()
                                }
                            }
                        },
                        onDrag = { _, _ -> }
                    )
                }
        ) {
            // --- 2. SKY LAYER (GRADIENT) ---
            Canvas(modifier = Modifier.fillMaxSize()) {
                drawRect(brush = Brush.verticalGradient(skyColors))
                
                // Starfield - drawn directly without intermediate Path objects
                if (skyStarsCount > 0) {
                    // Counts above 100 show all 100 positions. Smaller counts show the first n, so
                    // earlier stars never move as more are earned.
                    val skyStars = if (skyStarsCount > skyStarPositions.size) skyStarPositions else skyStarPositions.take(skyStarsCount)
                    skyStars.forEach { offset ->
                        drawCircle(Color.White.copy(alpha = 0.8f), 2.5f.dp.toPx(), offset)
                        // Plus blending brightens whatever is behind, giving a glow rather than a
                        // flat disk.
                        drawCircle(Color.White.copy(alpha = 0.3f), 5.dp.toPx(), offset, blendMode = BlendMode.Plus)
                    }
                }
            }
            
            // Sun/Moon/Clouds
            Canvas(modifier = Modifier.fillMaxSize()) {
                // This hour is read on every draw and only separates 6–16 from the rest, so at
                // 18:00 the moon is drawn over the dusk gradient.
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                val isDaytime = hour in 6..16
                val celestialX = parentWidth * 0.82f
                val celestialY = parentHeight * 0.12f
                
                if (isDaytime) {
                    // Glowing Sun
                    drawCircle(color = Color(0xFFFFECB3), radius = 36.dp.toPx(), center = Offset(celestialX, celestialY), alpha = 0.35f, blendMode = BlendMode.Plus)
                    drawCircle(color = Color(0xFFFFD54F), radius = 24.dp.toPx(), center = Offset(celestialX, celestialY))
                } else {
                    // Glowing Crescent Moon
                    drawCircle(color = Color(0xFFFFF9C4), radius = 28.dp.toPx(), center = Offset(celestialX, celestialY), alpha = 0.35f, blendMode = BlendMode.Plus)
                    drawCircle(color = Color(0xFFFFFDE7), radius = 24.dp.toPx(), center = Offset(celestialX, celestialY))
                    // The crescent is made by overdrawing a smaller disk in the top sky colour,
                    // offset 8 dp right and 6 dp up.
                    drawCircle(color = skyColors[0], radius = 20.dp.toPx(), center = Offset(celestialX + 8.dp.toPx(), celestialY - 6.dp.toPx()))
                }

                // Drifting clouds
                val driftX = (frameTick.mod(120000L)).toFloat() / 120000f
                // 0.1 + driftX * 0.9 never exceeds 1.0, so x runs from 0.1·width − 60 dp to width
                // − 60 dp. It then jumps back to the left when the cycle restarts.
                val sCX = (parentWidth * (0.1f + driftX * 0.9f)) % (parentWidth + 120.dp.toPx()) - 60.dp.toPx()
                val sCY = parentHeight * 0.15f
                val cPaint = Color.White.copy(alpha = 0.85f)
                
                val cSize = 32.dp.toPx()
                drawCircle(cPaint, cSize * 0.8f, Offset(sCX, sCY))
                drawCircle(cPaint, cSize, Offset(sCX + 24.dp.toPx(), sCY - 12.dp.toPx()))
                drawCircle(cPaint, cSize * 0.9f, Offset(sCX + 48.dp.toPx(), sCY))
            }

            // Floor (Terrain) - drawn after celestial objects so they are behind floor
            Canvas(modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.25f)
                .align(Alignment.BottomCenter)
            ) {
                drawRect(brush = floorBrush)
                drawLine(Color.White.copy(alpha = 0.7f), Offset(0f, 0f), Offset(size.width, 0f), 4.dp.toPx())
            }

            // Egg Nest (Drawn behind dragon)
            Canvas(modifier = Modifier.fillMaxSize()) {
                if (!isHatched) {
                    // --- WEIGHTED ALIGNMENT ---
                    // The egg grows over time for weight feedback
                    val heightDrop = 0.45f // Sit deep in the floor
                    // The egg scale follows progress. At 0.4 it is 1.1, giving a 60.5 dp wide,
                    // about 69.6 dp tall egg.
                    val visualScale = 1.0f + (progressPercent * 0.25f) // Grows from 1.0 to 1.25
                    val eggBaseSize = 55.dp.toPx() * visualScale
                    val eggWidth = eggBaseSize
                    val eggHeight = eggBaseSize * 1.15f
                    val eggSize = androidx.compose.ui.geometry.Size(eggWidth, eggHeight)
                    // A third of this full-size canvas is used as the floor band. 45% of it is 15%
                    // of the height, so the egg's bottom sits at 85% of the height, e.g. 765 px on
                    // a 900 px box.
                    val floorThird = size.height * (1f / 3f)
                    val distFromBottom = floorThird * heightDrop
                    val eggY = size.height - distFromBottom - eggHeight
                    val eggPos = Offset((size.width / 2f) - (eggWidth / 2f), eggY)
                    
                    // Nest Dirt Rim (Responsive to egg size)
                    drawOval(
                        color = Color(0xFF8D6E63).copy(alpha = 0.4f),
                        topLeft = Offset(eggPos.x - eggBaseSize * 0.1f, eggPos.y + eggHeight * 0.85f),
                        size = androidx.compose.ui.geometry.Size(eggWidth * 1.2f, eggHeight * 0.2f)
                    )

                    // Egg Body: Minty Green Theme
                    val eggColors = listOf(Color(0xFFE8F5E9), Color(0xFFA5D6A7))
                    
                    drawOval(
                        brush = Brush.verticalGradient(eggColors),
                        topLeft = eggPos,
                        size = eggSize
                    )
                    
                    // Dynamic Egg Markings - SCALED
                    val spotY = eggPos.y + eggHeight * 0.45f
                    val spotSize = eggWidth * 0.25f
                    drawCircle(Color.White.copy(alpha = 0.6f), radius = spotSize * 0.5f, center = Offset(eggPos.x + eggWidth * 0.3f, spotY))
                    drawCircle(Color.White.copy(alpha = 0.5f), radius = spotSize * 0.4f, center = Offset(eggPos.x + eggWidth * 0.75f, spotY + eggHeight * 0.1f))
                    drawCircle(Color.White.copy(alpha = 0.4f), radius = spotSize * 0.3f, center = Offset(eggPos.x + eggWidth * 0.45f, spotY - eggHeight * 0.08f))
                }
            }

            Canvas(modifier = Modifier.fillMaxSize()) {
                val logicalSize = Size(parentWidth, parentHeight)
                
                // --- 1. CENTER-WEIGHT ANIMATION ---
                val animTime = frameTick
                
                // Over-the-top aesthetic values
                val intensity = when (nookState) {
                    // Intensity scales the floor sway and both bounces, so eating gives the
                    // largest motion and resting the smallest.
                    NookState.EATING -> 1.2f
                    NookState.RESTING -> 0.4f
                    NookState.CALLING -> 1.0f
                    NookState.IDLE -> 0.7f
                    else -> 0.7f
                }

                val t = animTime / 1000f
                // The breath period is 2π/0.42 ≈ 15 s when hatched and about 30 s as an egg. The
                // amplitude is ±1.4% or ±1.2% around 0.856.
                val breath = 0.856f + sin(t * (if (isHatched) 0.42f else 0.21f)) * (if (isHatched) 0.014f else 0.012f)
                
                // Floor Sway
                val tilt = sin(t * 0.55f) * (0.52f) * intensity
                
                // Standing Bounce
                val standingBounce = if (isHatched) abs(sin(t * 1.15f)) * 15.dp.toPx() * intensity else 0f
                // The egg's lift is 28% of the height times progress. At 0.5 progress on a 1000 px
                // box, that is 140 px.
                val idleDrift = if (!isHatched) {
                    // Progressive feedback: the egg floats higher as it gains weight
                    val baseHeight = (size.height * 0.28f) // Base lift
                    val weightLift = baseHeight * progressPercent
                    val wobbleSpeed = 1.2f + (progressPercent * 4f) // Speeds up to 5.2
                    sin(t * wobbleSpeed) * 8.dp.toPx() * (1f + progressPercent)
                    weightLift
                } else 0f

                val s = size.height * 0.68f * breath
                val centerX = size.width / 2f + dragonOffsetX.value.dp.toPx()
                // The body bottom sits near the canvas bottom: centre = height − 0.56·s. At 1000
                // px height and breath 0.856, s ≈ 582 and the centre is at about 674 px.
                val centerY = size.height - (s * 0.56f) + dragonOffsetY.value.dp.toPx()
                // The mascot centre is written during drawing because the tap hit test, the
                // confetti emitter and mouthPos all read it, and they see the position from the
                // most recent frame.
                mascotPos = Offset(centerX, centerY)

                // Spatial Projection
                rotate(degrees = tilt, pivot = Offset(centerX, centerY + size.height * 0.14f)) {
                    withTransform({
                        scale(0.95f, 0.95f, Offset(centerX, centerY))
                        // A negative top moves the mascot up. The egg lifts by its weight offset,
                        // while a hatched dragon hops up to 10 dp.
                        translate(left = standingBounce, top = if (!isHatched) -idleDrift else -abs(sin(t * 1.15f)) * 10.dp.toPx() * intensity)
                    }) {
                        drawMascot(
                            center = Offset(centerX, centerY),
                            size = size.width * 0.28f,
                            scale = 1.0f,
                            type = dragonType,
                            isEgg = !isHatched,
                            eggLevel = progressPercent,
                            mood = dragonMood,
                            nookState = nookState,
                            skyStarsCount = earnedStars,
                            activeCosmetic = activeCosmetic,
                            calmMode = calmMode,
                            particles = particles
                        )
                    }
                }
                
                
                // Nests & Castle
                val floorThird = size.height * (1f / 3f)
                // The nest line sits halfway into the bottom third: 750 px on a 900 px tall box.
                // The castle, pillow, rug and ballpit all hang off it.
                val nestY = size.height - floorThird / 2f
                val toyRadius = 64.dp.toPx()
                
                // 1. Royal Castle Building (BACKMOST - Wooden Toy Castle)
                val ballPad = 18.dp.toPx()
                val castleW = toyRadius * 2.5f
                val castleH = toyRadius * 3.2f
                val castleX = size.width - castleW - 40.dp.toPx()
                val castleY = nestY - castleH + 25.dp.toPx()
                val brickColor = Color(0xFFD4814A)   // terracotta wood
                val darkBrick  = Color(0xFFAA5A28)   // shadow brick
                val roofColor  = Color(0xFF8B4513)   // rich dark wood roof
                val roofLight  = Color(0xFFB5651D)   // roof highlight
                val doorColor  = Color(0xFF3E1F00)   // dark door wood
                
                // The castle is drawn in local coordinates with (0,0) at its top-left. Every save
                // needs a matching restore, or later items inherit the translation.
                drawContext.canvas.save()
                drawContext.canvas.translate(castleX, castleY)
                
                // Castle Body Backdrop
                drawRect(
                    brush = Brush.verticalGradient(listOf(brickColor, darkBrick)),
                    topLeft = Offset(0f, castleH * 0.28f),
                    size = Size(castleW, castleH * 0.72f)
                )
                
                // Crenellations (top battlements)
                val merlonW = castleW / 4f
                val merlonH = castleH * 0.18f
                // There are four merlon slots, but only even indices are drawn, giving two
                // battlements at 0 and 2·merlonW.
                for (i in 0 until 4) {
                    if (i % 2 == 0) {
                        drawRect(
                            color = darkBrick,
                            topLeft = Offset(i * merlonW, castleH * 0.28f - merlonH),
                            size = Size(merlonW, merlonH)
                        )
                    }
                }
                
                // Three main towers
                val towerHGap = castleW * 0.06f
                val mainTW = castleW * 0.22f
                val tallTH = castleH * 0.56f
                val midTH  = castleH * 0.68f
                
                // Left Tower
                drawRect(color = darkBrick, topLeft = Offset(towerHGap, castleH * 0.28f - tallTH), size = Size(mainTW, tallTH))
                // The roof triangles overhang the tower by 3 px on each side so the edges do not
                // leave a gap.
                drawPath(Path().apply { 
                    moveTo(towerHGap - 3f, castleH * 0.28f - tallTH)
                    lineTo(towerHGap + mainTW / 2f, castleH * 0.28f - tallTH - castleH * 0.2f)
                    lineTo(towerHGap + mainTW + 3f, castleH * 0.28f - tallTH)
                    close() 
                }, color = roofColor)
                
                // Right Tower
                drawRect(color = darkBrick, topLeft = Offset(castleW - towerHGap - mainTW, castleH * 0.28f - tallTH), size = Size(mainTW, tallTH))
                drawPath(Path().apply { 
                    moveTo(castleW - towerHGap - mainTW - 3f, castleH * 0.28f - tallTH)
                    lineTo(castleW - towerHGap - mainTW / 2f, castleH * 0.28f - tallTH - castleH * 0.2f)
                    lineTo(castleW - towerHGap + 3f, castleH * 0.28f - tallTH)
                    close() 
                }, color = roofColor)
                
                // Middle (central taller) tower
                val midTW = castleW * 0.26f
                drawRect(color = brickColor, topLeft = Offset((castleW - midTW) / 2f, castleH * 0.28f - midTH), size = Size(midTW, midTH))
                drawPath(Path().apply { 
                    moveTo((castleW - midTW) / 2f - 4f, castleH * 0.28f - midTH)
                    lineTo(castleW / 2f, castleH * 0.28f - midTH - castleH * 0.25f)
                    lineTo((castleW + midTW) / 2f + 4f, castleH * 0.28f - midTH)
                    close() 
                }, color = Color(0xFFCC8844)) // slightly different roof for depth
                
                // Brick texture horizontal lines
                val bkH = castleH * 0.08f
                var brickLineY = castleH * 0.28f
                var brRow = 0
                // Lines step by 8% of the castle height from the 28% mark, about nine lines before
                // reaching the bottom.
                while (brickLineY < castleH) {
                    drawLine(darkBrick.copy(alpha = 0.5f), Offset(0f, brickLineY), Offset(castleW, brickLineY), 1.3f)
                    brRow++
                    brickLineY += bkH
                }

                // Window + Door (Sleeping Space)
                drawOval(
                    color = doorColor, 
                    topLeft = Offset(castleW / 2f - mainTW * 0.3f, castleH - castleH * 0.22f), 
                    size = Size(mainTW * 0.6f, castleH * 0.15f)
                )

                drawContext.canvas.restore()

                // 2. Soft Plush Pillow (MIDDLE)
                val pillowCX = 25.dp.toPx()
                val pillowY  = nestY - 5.dp.toPx()
                val pillowW  = 90.dp.toPx()
                val pillowH  = 45.dp.toPx()
                
                drawContext.canvas.save()
                drawContext.canvas.translate(pillowCX, pillowY)
                
                // Pillow drop shadow
                drawOval(Color.Black.copy(alpha = 0.15f), topLeft = Offset(3.dp.toPx(), pillowH * 0.82f), size = Size(pillowW, pillowH * 0.4f))
                
                // Puffy pillow body (gradient for plushness)
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(Color(0xFFFADADD), Color(0xFFEBAFBF))),
                    topLeft = Offset(0f, 0f), 
                    size = Size(pillowW, pillowH), 
                    cornerRadius = CornerRadius(pillowW * 0.3f)
                )
                // Bright top highlight
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.35f),
                    topLeft = Offset(pillowW * 0.15f, pillowH * 0.05f),
                    size = Size(pillowW * 0.5f, pillowH * 0.25f),
                    cornerRadius = CornerRadius(pillowW * 0.2f)
                )
                // Subtle crease seam
                drawLine(Color(0xFFD4A0AF).copy(alpha = 0.5f), Offset(4.dp.toPx(), pillowH * 0.65f), Offset(pillowW - 4.dp.toPx(), pillowH * 0.65f), 1.5f)
                
                drawContext.canvas.restore()

                // 3. Completed Toys (FRONT-MOST - Large ballpit + warm ground)
                val toySize = 110.dp.toPx()
                val toyOvalWidth = toyRadius * 2f
                val toyOvalHeight = toyRadius * 0.9f
                val toyStartX = 15.dp.toPx()

                // Soft ground rug (Hilltop style)
                val rugWidth  = size.width * 0.95f
                val rugHeight = toyRadius * 0.8f
                val rugBottom = size.height
                val rugLeft   = 8.dp.toPx()
                // The path starts 12 dp left of the box and ends 12 dp past the right edge, so the
                // rug's sides run off-screen.
                val rugPath = Path().apply {
                    moveTo(rugLeft - 12.dp.toPx(), rugBottom)
                    cubicTo(rugLeft, nestY - 15.dp.toPx(), size.width * 0.4f, nestY - 30.dp.toPx(), size.width * 0.7f, nestY - 25.dp.toPx())
                    cubicTo(size.width * 0.9f, nestY - 21.dp.toPx(), size.width + 20.dp.toPx(), nestY - 10.dp.toPx(), size.width + 12.dp.toPx(), rugBottom)
                    close()
                }
                // Base rug
                drawPath(path = rugPath, brush = Brush.verticalGradient(listOf(Color(0xFFFFECB3), Color(0xFFFFD54F))))
                
                // 3D Inner Shadow Rim (Bottom/Right edge for lift)
                withTransform({ clipPath(rugPath) }) {
                    drawOval(
                        color = Color(0xFF2E7D32).copy(alpha = 0.35f), // Darker green/shadow for depth
                        topLeft = Offset(rugLeft, nestY + 30.dp.toPx()),
                        size = Size(rugWidth, rugHeight),
                        style = Stroke(width = 20.dp.toPx())
                    )
                    // Vertical depth gradient
                    drawRect(
                        brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.1f))),
                        topLeft = Offset(rugLeft, rugBottom - 100.dp.toPx()),
                        size = Size(rugWidth, 100.dp.toPx())
                    )
                }

                // Rug border line
                drawPath(path = rugPath, color = Color(0xFFC8A27A).copy(alpha = 0.8f), style = Stroke(width = 6.dp.toPx()))
                // Subtle inner embroidery (dashed lines)
                drawPath(path = rugPath, color = Color.White.copy(alpha = 0.5f), style = Stroke(width = 1.5f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f))))

                // Colourful woven dots along top edge of rug
                val dotColors = listOf(Color(0xFFEF9A9A), Color(0xFFCE93D8), Color(0xFF90CAF9), Color(0xFFA5D6A7), Color(0xFFFFCC80))
                dotColors.forEachIndexed { i, dc ->
                    val dx = rugLeft + (rugWidth / (dotColors.size + 1)) * (i + 1)
                    drawCircle(dc, 5.dp.toPx(), Offset(dx, nestY - 10.dp.toPx()))
                }

                // 3. Ballpit Basket (Biggest)
                drawContext.canvas.save()
                drawContext.canvas.translate(toyStartX, nestY)
                val bx = ballPad
                val bw = toyOvalWidth - ballPad * 2f
                val bh = toyOvalHeight
                val by = toyOvalHeight * 0.45f
                
                // 3a. Back wall (depth)
                drawRoundRect(
                    brush = Brush.verticalGradient(listOf(Color(0xFFE0F7FA), Color(0xFFB2EBF2))),
                    topLeft = Offset(bx, by),
                    size = Size(bw, bh * 0.75f),
                    cornerRadius = CornerRadius(8.dp.toPx())
                )
                // 3b. Colorful balls filling the back (animated positions)
                val ballColors = listOf(
                    Color(0xFF84B8D9), Color(0xFFF7BD8D), Color(0xFFA2D790),
                    Color(0xFFF2A5C3), Color(0xFF92D5D9), Color(0xFFB9A9F7),
                    Color(0xFFFDDB8E), Color(0xFF99E6C4)
                )
                ballColors.forEachIndexed { i, bc ->
                    val xFactor = (i.toFloat() / ballColors.size.toFloat()) + 0.05f
                    val bx2 = bx + xFactor * bw
                    // Each ball bobs ±2 dp. The phase step of 1.7 rad per index keeps neighbours
                    // out of sync.
                    val bounceOffset = sin((animTime / 500f) + i * 1.7f) * 2.dp.toPx()
                    // Depth typically puts back balls slightly higher
                    val byPos = by + 0.2f * bh + bounceOffset
                    // Radii cycle through 9, 10 and 11 dp by index.
                    val bRadius = (9.dp.toPx() + (i % 3).dp.toPx())
                    drawCircle(bc, bRadius, Offset(bx2, byPos))
                    drawCircle(Color.White.copy(alpha = 0.25f), bRadius * 0.4f, Offset(bx2 - 2.dp.toPx(), byPos - 2.dp.toPx()))
                }

                // Plush interior shading & Inner Shadow Rim for 3D plushness
                for (depthIdx in 0..5) {
                    // Generic depth shading rings
                    val ringAlpha = 0.02f + depthIdx * 0.035f
                    drawOval(
                        Color(0xFF5B9CBF).copy(alpha = ringAlpha), 
                        topLeft = Offset(bx - depthIdx * 0.5f.dp.toPx(), by + depthIdx * 1.2f.dp.toPx()), 
                        size = Size(bw + depthIdx * 1f.dp.toPx(), bh * 0.8f - depthIdx * 1.5f.dp.toPx())
                    )
                }

                // Enhanced 3D Inner Shadow Rim
                drawOval(
                    color = Color(0xFF2E7D32).copy(alpha = 0.3f),
                    topLeft = Offset(bx - 5.dp.toPx(), by + bh * 0.45f),
                    size = Size(bw + 10.dp.toPx(), bh * 0.45f),
                    style = Stroke(width = 14.dp.toPx())
                )

                // 3c. Basket rim
                drawOval(
                    brush = Brush.verticalGradient(listOf(Color(0xFF66CCCC), Color(0xFF44AACC))),
                    topLeft = Offset(0f, toyOvalHeight * 0.15f),
                    size = Size(toyOvalWidth, toyOvalHeight * 0.85f),
                    style = Stroke(width = 16.dp.toPx())
                )
                // Rim highlight (White specular)
                drawOval(
                    color = Color.White.copy(alpha = 0.5f),
                    topLeft = Offset(4.dp.toPx(), toyOvalHeight * 0.18f),
                    size = Size(toyOvalWidth - 8.dp.toPx(), toyOvalHeight * 0.7f),
                    style = Stroke(width = 3.dp.toPx())
                )
                drawContext.canvas.restore()
                
                // 4. Fruit Basket (Smallest)
                drawContext.canvas.save()
                drawContext.canvas.translate(bowlPos.x, bowlPos.y)
                
                val basketW = 60.dp.toPx()
                // The factor is exactly 1.2, so the basket is 45.6 dp tall.
                val basketH = 38.dp.toPx() * (1.2f / (1f + 0f))
                
                drawRoundRect(brush = Brush.verticalGradient(listOf(Color(0xFF81D4FA), Color(0xFF4FC3F7))), topLeft = Offset(0f, 0f), size = Size(basketW, basketH), cornerRadius = CornerRadius(12.dp.toPx(), 12.dp.toPx()))
                drawContext.canvas.restore()

            }

        }
    }
}

/**
 * Plain Euclidean distance: (0,0) to (3,4) gives 5.
 */
private fun distance(offset: Offset, other: Offset): Float {
    return sqrt((offset.x - other.x) * (offset.x - other.x) + (offset.y - other.y) * (offset.y - other.y))
}
