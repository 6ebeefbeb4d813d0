package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaquest.KidDragonSky
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.ui.components.AnimatedDragonMascot
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.util.Random

// Scaffold body of the dragon nook: the sky backdrop, the header buttons, the mascot,
// the toy row and the overlays drawn above them.
@Composable
internal fun DragonNookContent(
    activeBubbles: SnapshotStateList<SkyBubble>,
    skyStarsCount: Int,
    customConnections: SnapshotStateList<StarConnection>,
    skyStarPositions: List<Offset>,
    density: Density,
    view: View,
    calmMode: Boolean,
    coroutineScope: CoroutineScope,
    layoutCoordinates: MutableState<LayoutCoordinates?>,
    parentWidth: MutableState<Int>,
    parentHeight: MutableState<Int>,
    isBallInFlight: MutableState<Boolean>,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    skyTheme: MutableState<String>,
    selectedStarIndex: MutableState<Int>,
    particles: SnapshotStateList<DustParticle>,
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
    onNavigate: (Any) -> Unit,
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
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .onGloballyPositioned { coords ->
                layoutCoordinates.value = coords
                // These are the root box's coordinates and size. The toy and mascot boxes convert
                // their centers into this space, so every stored position shares one origin with
                // the pointer handler and the canvases.
                parentWidth.value = coords.size.width
                parentHeight.value = coords.size.height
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
                // The handler gets state holders rather than plain values, so it reads and writes
                // the live values even between restarts.
                handleNookPointerInput(
                    skyStarsCount, skyStarPositions, view, customConnections, activeBubbles, skyTheme, density,
                    selectedStarIndex, calmMode, particles, activeToy, isBallInFlight, ballX, ballY, coroutineScope,
                    lastInteractionTime, mascotPos, dragonMood, mascotJumpTrigger, ballRestX, ballRestY, ballScaleY,
                    ballScaleX
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        // LAYER 1: The Painted Backgrounds
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Box children draw in declaration order, so the backdrop stays behind the header, the
            // mascot and the toys.
            drawNookBackdrop(
                calmMode, skyColors, skyStarsCount, skyStarPositions, customConnections, floorBrush, dragonOffsetY,
                dragonOffsetX, frameTick, skyTheme, density, selectedStarIndex, chestPos, activeToy, bowlPos,
                pillowPos, nookState, mascotPos, ballRestY, ballY, ballScaleX, ballX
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
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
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
                        IconButton(
                            onClick = {
                                SoundSynth.playChirp()
                                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                onNavigate(KidDragonSky)
                            },
                            modifier = Modifier.background(Color.White.copy(alpha = 0.25f), CircleShape).size(40.dp)
                        ) {
                            Icon(Icons.Default.Home, contentDescription = "Sky Dragons", tint = Color.White)
                        }
                    }
                    // Switch Dragon Button
                    if (activeDragonsState.value.size > 1) {
                        IconButton(
                            onClick = {
                                switchToNextDragon(
                                    coroutineScope, repository, view, activeDragonsState, activeDragonState, context,
                                    tts
                                )
                            },
                            modifier = Modifier.background(Color.White.copy(alpha = 0.25f), CircleShape).size(40.dp)
                        ) {
                            Icon(Icons.Default.Refresh, contentDescription = "Switch Dragon", tint = Color.White)
                        }
                    }
                    Row(
                        modifier = Modifier
                            .background(Color.White.copy(alpha = 0.25f), RoundedCornerShape(20.dp))
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Themes are plain strings, so each button's selected flag is an exact
                        // string comparison with the current theme.
                        ThemeButton("☀️", skyTheme.value == "DAY") {
                            skyTheme.value = "DAY"
                            SoundSynth.playPop()
                            dragonNookSpeak(context, tts, "Good morning playroom!")
                        }
                        ThemeButton("🌅", skyTheme.value == "DUSK") {
                            skyTheme.value = "DUSK"
                            SoundSynth.playPop()
                            dragonNookSpeak(context, tts, "Sunset magic!")
                        }
                        ThemeButton("🌙", skyTheme.value == "NIGHT") {
                            skyTheme.value = "NIGHT"
                            SoundSynth.playPop()
                            dragonNookSpeak(context, tts, "Time to sleep, sweet dragon.")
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
                                    // This is the center of the fixed 240dp slot in root
                                    // coordinates. At density 2 the slot is 480px, so its local
                                    // center (240, 240) is mapped into the root box. The dragon's
                                    // offset and graphicsLayer sit on the inner mascot, so
                                    // mascotPos tracks the resting slot, not the animated dragon.
                                    val localPos = parentCoords.localPositionOf(coords, Offset(coords.size.width / 2f, coords.size.height / 2f))
                                    mascotPos.value = localPos
                                }
                            }
                        },
                    contentAlignment = Alignment.TopStart
                ) {
                    AnimatedDragonMascot(
                        dragonName = dragonName,
                        dragonType = dragonType,
                        isHatched = isHatched,
                        progressPercent = progressPercent,
                        jumpTrigger = mascotJumpTrigger.value,
                        onTap = {
                            onMascotTapped(
                                view, isHatched, nookState, mascotJumpTrigger, mascotPos, density, calmMode,
                                particles, context, tts
                            )
                        },
                        modifier = Modifier
                            .size(240.dp)
                            .offset(x = dragonOffsetX.value.dp, y = dragonOffsetY.value.dp)
                            .graphicsLayer {
                                // Scale and rotation pivot on the mascot's center and leave its
                                // 240dp layout size unchanged.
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
                                    // The position is read before graphicsLayer in the chain, so
                                    // the pillow's wobble and breathe scale never move the stored
                                    // center. If the root coordinates are still null, the previous
                                    // pillowPos is kept.
                                    val localPos = parentCoords.localPositionOf(coords, Offset(coords.size.width / 2f, coords.size.height / 2f))
                                    pillowPos.value = localPos
                                }
                            }
                        }
                        .graphicsLayer {
                            // Layer transforms pivot on the box center by default. The wobble and
                            // breathe change only how the pillow is drawn, not the layout of the
                            // row.
                            rotationZ = pillowWobble.value
                            scaleX = toyBreatheScale.value
                            scaleY = toyBreatheScale.value
                        }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {
                            // The pillow tap toggles the nap through nookState, and nookState also
                            // controls the glow drawn below.
                            dragonNookToggleNap(
                                coroutineScope, pillowWobble, isFoodFlying, isBallInFlight, lastInteractionTime,
                                nookState, view, dragonScaleY, dragonMood, dragonScaleX, phraseRandom, context, tts,
                                dragonOffsetX, dragonOffsetY, dragonRotation, pillowPos, mascotPos, density
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height

                        // Soft glow while the dragon naps
                        if (nookState.value == NookState.NAPPING) {
                            // The radius equals the full width, twice the half width, so the glow
                            // spreads past the 76dp box. The canvas does not clip it.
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
                        // Points are fractions of the box size. For a 200×200 box the outline
                        // starts at (20, 60). The edge control points sit outside the corners, at
                        // 0.15·h above and 0.95·w to the side, so each edge bulges outward.
                        pillowPath.moveTo(w * 0.1f, h * 0.3f)
                        pillowPath.quadraticTo(w * 0.5f, 0.15f * h, w * 0.9f, h * 0.3f)
                        pillowPath.quadraticTo(0.95f * w, h * 0.5f, 0.9f * w, h * 0.7f)
                        pillowPath.quadraticTo(w * 0.5f, 0.85f * h, w * 0.1f, 0.7f * h)
                        pillowPath.quadraticTo(0.05f * w, h * 0.5f, 0.1f * w, 0.3f * h)
                        pillowPath.close()
                        // The fill is drawn first so the outline stroke sits on top of it.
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
                        // The radius and the stroke widths here are in pixels, not dp, so they do
                        // not scale with screen density.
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
                                    // This is the chest center in root coordinates. It anchors
                                    // both the seal above the chest and anything passed chestPos.
                                    val localPos = parentCoords.localPositionOf(coords, Offset(coords.size.width / 2f, coords.size.height / 2f))
                                    chestPos.value = localPos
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
                            // This call receives the same holders the canvases read, so any change
                            // it makes to the ball, toy or dragon shows on the next frame.
                            dragonNookTapChest(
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
                                    val localPos = parentCoords.localPositionOf(coords, Offset(coords.size.width / 2f, coords.size.height / 2f))
                                    // This is the bowl center in root coordinates. Both the
                                    // backdrop and the feeding action use it.
                                    bowlPos.value = localPos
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
                            // The bowl and mascot positions passed here are in root coordinates,
                            // the same space that foodX and foodY are drawn in.
                            dragonNookFeedDragon(
                                fruitWobble, coroutineScope, nookState, isFoodFlying, lastInteractionTime, foodType,
                                dragonOffsetX, dragonOffsetY, calmMode, view, dragonRotation, bowlPos, mascotPos,
                                density, foodX, foodY, dragonMood, particles, phraseRandom, context, tts,
                                mascotJumpTrigger
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        val w = size.width
                        val h = size.height

                        // Soft glow while feeding
                        if (activeToy.value == "FEEDING") {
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
                        // The stem starts at the apple's top edge only because the box is square.
                        // The radius is 0.18·w and the center is at 0.45·h, so with w = h the top
                        // is at 0.27·h.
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
                        // The third apple sits higher, and because it is drawn last it overlaps
                        // the two below it.
                        drawCircle(color = Color(0xFFF44336), radius = w * 0.18f, center = Offset(0.5f * w, 0.35f * h))
                        drawLine(
                            color = Color(0xFF795548),
                            start = Offset(0.5f * w, 0.17f * h),
                            end = Offset(0.53f * w, 0.1f * h),
                            strokeWidth = 3f
                        )

                        // Half-round bowl in front of the fruit
                        val bowlPath = Path()
                        // Compose measures angles clockwise from three o'clock with y pointing
                        // down, so a 0° start with a 180° sweep traces the lower half of the oval.
                        // close() then joins the ends across the rim at the oval's middle height.
                        // For h = 200 the oval spans y 70..190, so the rim sits at y = 130.
                        bowlPath.arcTo(Rect(0.15f * w, 0.35f * h, 0.85f * w, 0.95f * h), 0f, 180f, true)
                        bowlPath.close()
                        // The bowl is drawn after the apples so it covers their lower halves.
                        drawPath(path = bowlPath, color = Color(0xFF81C784))
                        drawPath(path = bowlPath, color = Color(0xFF388E3C), style = Stroke(width = 4f))
                    }
                }
            }
        }

        // Overlay canvas: bubbles, particles, flying food, the ball and sky visitors
        Canvas(modifier = Modifier.fillMaxSize()) {
            // This canvas comes after the column, so bubbles, particles, food and the ball draw
            // over the mascot and the toys.
            drawNookOverlay(
                flyByX, activeBubbles, particles, frameTick, isFlyByActive, flyByY, calmMode, isFoodFlying, foodType,
                foodX, density, foodY, activeToy, ballScaleX, ballScaleY, ballX, ballY, ballPrimaryColor,
                ballSecondaryColor, isButterflyActive, butterflyX, butterflyY
            )
        }

        // LAYER 6: Interactive Dress-Up Mini Overlay Drawer
        if (activeToy.value == "DRESS_UP") {
            // The 140dp bottom padding lifts the drawer above the 130dp toy row.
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
                DressUpDrawer(coroutineScope, repository, phraseRandom, context, activeCosmetic, tts)
            }
        }

        // LAYER 7: Sky-Day Graduation Ceremony Overlay
        if (isGraduationCeremonyRunning.value) {
            // The flight is launched only when the button runs this lambda. Merely composing the
            // overlay starts nothing.
            val startFlight: () -> Job = {
                launchGraduationFlight(
                    coroutineScope, dragonScaleY, dragonOffsetX, dragonOffsetY, repository, activeDragonId,
                    dragonScaleX, graduationStep, isGraduationCeremonyRunning
                )
            }

            // Narrates the ceremony as its step changes
            LaunchedEffect(isGraduationCeremonyRunning.value, graduationStep.value, dragonName) {
                narrateGraduation(dragonName, isGraduationCeremonyRunning, graduationStep, context, tts)
            }

            // The empty click handler consumes taps, so nothing under the dim layer reacts while
            // the ceremony runs.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.6f))
                    .clickable(enabled = true) {},
                contentAlignment = Alignment.Center
            ) {
                // A card appears only at step 1. At any other step the overlay shows just the dim
                // layer and the narration.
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
                            Text(
                                "Look how big $dragonName grew! All your taking-care-of-yourself helped $dragonName learn to fly. Today $dragonName joins the Dragon Sky — want to watch the first big flight?",
                                fontSize = 15.sp,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center,
                                lineHeight = 22.sp
                            )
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
            Text(
                text = flyByEmoji.value,
                fontSize = 38.sp,
                modifier = Modifier.graphicsLayer {
                    // The translation is in pixels from the root's top-start, matching the space
                    // the fly-by animation runs in.
                    translationX = flyByX.value
                    translationY = flyByY.value
                }
            )
        }

        // LAYER 8: Postcards from the Sky (Cosmic Letters)
        // 1. Spawn waving letter seal at Treasure Chest
        val postcardDragon = activePostcardDragon.value
        // The seal appears only while a postcard dragon is set, and reading it into a local keeps
        // the value stable for this pass.
        if (postcardDragon != null) {
            val chestBounds = chestPos.value
            // chestPos is the chest center in root coordinates, and the translation is measured
            // from the root's top-start. Shifting left by 24dp, half the 48dp seal, centers the
            // seal over the chest; shifting up 64dp lifts it above. At density 2, a chest at (500,
            // 900) puts the seal's corner at (452, 772).
            val sealX = chestBounds.x - dragonNookToPx(24.dp, density)
            val sealY = chestBounds.y - dragonNookToPx(64.dp, density)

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
            // Checks run top to bottom and the first match wins. A type containing both "Fire" and
            // "Light" gets the fire emoji. Matching ignores case, and any type with none of the
            // four words gets the leaf.
            val emoji = when {
                postcard.dragonType.contains("Fire", ignoreCase = true) -> "🔥"
                postcard.dragonType.contains("Water", ignoreCase = true) -> "💧"
                postcard.dragonType.contains("Wind", ignoreCase = true) -> "🌪️"
                postcard.dragonType.contains("Light", ignoreCase = true) -> "✨"
                else -> "🌿"
            }

            val textDrops = listOf(
                "Dear Mira,\n\nI am having so much fun flying in the Sky Sanctuary! I love looking through the telescope and seeing you do such a great job with your routines. Thank you for helping me grow!\n\nYour friend,\n${postcard.dragonName} $emoji",
                "Hi Mira!\n\nThe floating islands here are so soft and cozy. I was thinking of how nicely you took care of me when I was in my egg! Keep up the amazing work with your daily chores!\n\nLove,\n${postcard.dragonName} $emoji",
                "Hello Mira!\n\nToday I flew a big loop-the-loop over the clouds! I'm so glad you helped me grow big and strong. Every time you complete a task, a new star twinkles in the sky!\n\nYour dragon pal,\n${postcard.dragonName} $emoji"
            )

            // The key is the postcard id, so the chosen text stays the same across recompositions
            // and is picked again only when a different dragon's postcard shows. textDrops is
            // rebuilt on every pass, but it is only read when the key changes.
            val selectedMessage = remember(postcard.id) {
                textDrops.random()
            }

            // This layer dims the screen and swallows taps, so the postcard must be closed with
            // its button.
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
                        // Clearing both values closes the dialog and also removes the seal over
                        // the chest.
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
