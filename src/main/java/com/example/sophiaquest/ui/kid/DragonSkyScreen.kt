/*
 * Shows graduated dragons from a view model flow in two stacked panels: a canvas sky where each
 * dragon floats above a drawn island, and a sideways-scrolling strip of memory cards below it.
 * Both panels walk the same graduatedDragons list, so a dragon's list index picks its island slot
 * and bob timing, while its id keys its tap state. Sound volume and calm mode arrive from
 * repository setting flows as strings and are parsed on each recomposition. One TextToSpeech
 * engine is created on entry, held in a MutableState that is shared with the private speak helper,
 * and shut down on exit. PolaroidMemoryCard and MemoryLabelValue build each card's picture, names,
 * dates and chore list.
 */
package com.example.sophiaquest.ui.kid

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.ui.components.AnimatedDragonMascot
import com.example.sophiaquest.utils.DevLogger
import com.example.sophiaquest.utils.SoundSynth
import com.example.sophiaquest.utils.TtsSanitizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DragonSkyScreen(
    onNavigate: (NavKey) -> Unit,
    onBack: () -> Unit,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // viewModel() returns the instance already stored for the current ViewModelStoreOwner, so the
    // factory and the repository it captures are used only when no instance exists yet.
    val viewModel: DragonSkyViewModel = viewModel(
        factory = viewModelFactory {
            initializer { DragonSkyViewModel(repository) }
        }
    )
    // Starts as an empty list until the flow emits, so the first frame shows no islands and shows
    // the empty-state hint.
    val graduatedDragons by viewModel.graduatedDragons.collectAsState(initial = emptyList())
    val context = LocalContext.current
    // The view is used only for haptic feedback when a dragon is tapped.
    val view = LocalView.current
    // Coroutines in this scope are cancelled when the screen leaves composition, and that includes
    // any pending mood resets.
    val scope = rememberCoroutineScope()

    // TTS setup
    val ttsState = remember { mutableStateOf<TextToSpeech?>(null) }
    // Delegating through ttsState lets this composable assign the engine while speak receives the
    // same MutableState and reads whichever engine is current at tap time; before one exists, the
    // safe call in speak skips speaking.
    var tts by ttsState
    // A stored value that does not parse as a number, such as "loud", falls back to full volume
    // 1.0.
    val soundVolumeStr by repository.getSettingFlow("sound_volume", "1.0").collectAsState(initial = "1.0")
    val soundVolume = soundVolumeStr.toFloatOrNull() ?: 1.0f
    val calmModeStr by repository.getSettingFlow("calm_mode", "false").collectAsState(initial = "false")
    // Only the exact lowercase string "true" turns calm mode on; "True" or "1" leave it off.
    val calmMode = calmModeStr == "true"

    // Keyed on Unit, so the engine is built once per entry into composition and not on every
    // recomposition.
    LaunchedEffect(Unit) {
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The listener reads the state, so the language is set only when the engine
                // reports SUCCESS and has already been stored; otherwise the engine keeps its own
                // default language.
                tts?.language = Locale.getDefault()
            }
        }
    }

    // Runs once when the screen is disposed: stop halts any greeting in progress, then shutdown
    // releases the engine.
    DisposableEffect(Unit) {
        onDispose {
            tts?.stop()
            tts?.shutdown()
        }
    }

    // The vertical gradient below spreads these four stops evenly from the top of the sky canvas
    // to its bottom.
    val skyGradient = listOf(
        Color(0xFF0F172A), // Dark navy
        Color(0xFF31106A), // Deep purple
        Color(0xFF5B108F), // Violet
        Color(0xFF1E1E38)  // Dusky indigo
    )

    // Island coordinates as normalized fractions of the sky panel size
    val islandPositions = listOf(
        Offset(0.25f, 0.42f),
        Offset(0.75f, 0.35f),
        Offset(0.50f, 0.68f),
        Offset(0.18f, 0.20f),
        Offset(0.82f, 0.18f)
    )

    // The column splits its height between sky and scrapbook in a 1.1 to 0.9 weight ratio, so the
    // sky gets 55 percent of what is left after the fixed-height divider.
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Dragon Viewer Sky Sanctuary", color = Color.White, fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The second argument is the content description that accessibility
                        // services read out.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Go Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0F172A)
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(Color(0xFF0B0F19)) // Outer background base
        ) {
            // Cartoon Sky Sanctuary Viewer panel
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1.1f)
            ) {
                val containerWidth = constraints.maxWidth.toFloat()
                val containerHeight = constraints.maxHeight.toFloat()
                // The dragons are placed with these Dp sizes, while the canvas uses its own pixel
                // size; both describe the same panel, so each dragon lines up with its island.
                val containerWidthDp = maxWidth
                val containerHeightDp = maxHeight

                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Paint gradient sky background
                    drawRect(
                        brush = Brush.verticalGradient(skyGradient, startY = 0f, endY = size.height),
                        size = size
                    )

                    // Draw pretty stars
                    val random = Random(1337)
                    // Random is recreated with the same seed on every draw, so the 40 stars land
                    // in the same places each frame. Each star takes four values in a fixed order
                    // (x, y, radius, alpha), and reordering them would move every star. Stars stay
                    // in the top 80 percent of the height, with a radius of 1 to 3 px and an alpha
                    // of 0.3 to 1.0.
                    for (i in 0 until 40) {
                        val x = random.nextFloat() * size.width
                        val y = random.nextFloat() * size.height * 0.8f
                        val radius = 1f + random.nextFloat() * 2f
                        val alpha = 0.3f + random.nextFloat() * 0.7f
                        drawCircle(
                            color = Color.White.copy(alpha = alpha),
                            radius = radius,
                            center = Offset(x, y)
                        )
                    }

                    // Draw soft, layered cartoon floating land masses for each graduated dragon
                    graduatedDragons.forEachIndexed { index, _ ->
                        val posNorm = islandPositions[index % islandPositions.size]
                        // The normalized slot is scaled by the canvas size in pixels. The index
                        // wraps over five slots, so the sixth dragon (index 5) reuses the first
                        // slot at 25 percent across and 42 percent down and is drawn over that
                        // island.
                        val cx = posNorm.x * size.width
                        val cy = posNorm.y * size.height
                        // Island size is fixed at 140 by 48 dp, converted to pixels with the
                        // current density, and does not scale with the panel.
                        val islandWidth = 140.dp.toPx()
                        val islandHeight = 48.dp.toPx()

                        // Land path - soft mossy round cartoon island shape
                        val islandPath = Path().apply {
                            // Start on the smooth top surface
                            moveTo(cx - islandWidth / 2f, cy)
                            // Round corners curving downwards to elegant tapered roots
                            quadraticTo(cx - islandWidth / 4f, cy + islandHeight * 0.8f, cx, cy + islandHeight)
                            // These two curves trace the underside from the left top corner down
                            // to a point 48 dp below cy at the centre and back up to the right
                            // corner; the third curve returns along the top, bulging upward toward
                            // a control point a quarter of the height above cy.
                            quadraticTo(cx + islandWidth / 4f, cy + islandHeight * 0.8f, cx + islandWidth / 2f, cy)
                            // Smooth puffy grass top edge
                            quadraticTo(cx, cy - islandHeight * 0.25f, cx - islandWidth / 2f, cy)
                            close()
                        }

                        // Earthy dirt color
                        drawPath(islandPath, Color(0xFF6D4C41))
                        
                        // Vibrant cartoon grassy top layer
                        val grassPath = Path().apply {
                            // The grass is a thin lens over the island's top edge. Its upper arc
                            // matches the island top, its lower arc dips toward a control point
                            // 0.15 of the height below cy, and it is drawn after the dirt so it
                            // covers it.
                            moveTo(cx - islandWidth / 2f, cy)
                            quadraticTo(cx, cy - islandHeight * 0.25f, cx + islandWidth / 2f, cy)
                            quadraticTo(cx, cy + islandHeight * 0.15f, cx - islandWidth / 2f, cy)
                            close()
                        }
                        drawPath(grassPath, Color(0xFF4CAF50))
                        
                        // Subtle glow around the island
                        drawCircle(
                            color = Color(0xFF00E5FF).copy(alpha = 0.08f),
                            radius = islandWidth * 0.6f,
                            center = Offset(cx, cy)
                        )
                    }
                }

                // Layout Dragons on exactly their respective islands
                graduatedDragons.forEachIndexed { index, dragon ->
                    val posNorm = islandPositions[index % islandPositions.size]
                    // Worked example for the first slot on a 400 by 300 dp panel: x = 0.25 × 400 −
                    // 65 = 35 dp and y = 0.42 × 300 − 130 + 15 = 11 dp. The 130 dp box then ends
                    // at 141 dp, which is 15 dp below the island top line at 126 dp.
                    val dragonSize = 130.dp
                    
                    // Dp offsets
                    val offsetXDp = (posNorm.x * containerWidthDp) - (dragonSize / 2f)
                    // Center the dragon avatar perfectly above the island top ledge
                    val offsetYDp = (posNorm.y * containerHeightDp) - dragonSize + 15.dp

                    // Subtle buoyant floating bob (unless Calm Mode)
                    var waveTrigger by remember(dragon.id) { mutableStateOf(0) }
                    // The wave counter and mood are keyed on the dragon, so a dragon that lands in
                    // this slot after a removal or reordering starts fresh instead of taking over
                    // another's. The bob stays with the slot.
                    var currentMood by remember(dragon.id) { mutableStateOf("IDLE") }

                    // The labels only name the animations for tooling. Each transition is created
                    // for every dragon whether or not calm mode is on.
                    val infiniteTransition = rememberInfiniteTransition(label = "bob-$index")
                    // Each swing from −5 to 5 dp or back takes 2200 ms plus 250 ms per index, for
                    // example 2700 ms for index 2, so neighbouring dragons drift out of step.
                    val rawBobY by infiniteTransition.animateFloat(
                        initialValue = -5f,
                        targetValue = 5f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(durationMillis = 2200 + (index * 250), easing = EaseInOutSine),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = "bobOffset-$index"
                    )
                    // Calm mode pins the offset at zero while the transition keeps running, so
                    // turning calm mode off resumes the bob from its current phase.
                    val finalBobY = if (calmMode) 0.dp else rawBobY.dp

                    // The offsets are measured from the sky panel's top-left corner, so on a short
                    // panel the Y value can be negative: at 100 dp tall, slot y 0.18 gives 18 −
                    // 130 + 15 = −97 dp.
                    Box(
                        modifier = Modifier
                            .offset(x = offsetXDp, y = offsetYDp + finalBobY)
                            .size(dragonSize),
                        contentAlignment = Alignment.TopStart // Drawn from top edge down
                    ) {
                        // A tap adds one to waveTrigger, which reaches the mascot as jumpTrigger,
                        // and sets the mood to GIGGLE. It then plays a chirp, a haptic tick and
                        // the spoken greeting. isHatched true and stage BIG_KID are the same for
                        // every dragon here.
                        AnimatedDragonMascot(
                            dragonName = dragon.dragonName,
                            dragonType = dragon.dragonType,
                            isHatched = true,
                            jumpTrigger = waveTrigger,
                            onTap = {
                                waveTrigger += 1
                                currentMood = "GIGGLE"
                                SoundSynth.playChirp()
                                view.performHapticFeedback(android.view.HapticFeedbackConstants.CLOCK_TICK)
                                
                                speak(
                                    context, soundVolume, ttsState,
                                    "Rooar! Hello Robin! I love flying in the Sky Sanctuary."
                                )
                                
                                scope.launch {
                                    // Three seconds after the tap the mood goes back to IDLE. The
                                    // write goes to the state remembered for this dragon's id.
                                    kotlinx.coroutines.delay(3000)
                                    currentMood = "IDLE"
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                            calmMode = calmMode,
                            mood = currentMood,
                            cosmetic = "NONE",
                            stage = "BIG_KID"
                        )
                    }
                }
            }

            // The divider has a fixed height and sits between the two weighted sections.
            HorizontalDivider(thickness = 2.dp, color = Color.White.copy(alpha = 0.08f))

            // Premium Scrapbook Memory Book
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(0.9f)
                    .padding(vertical = 16.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Dragon Scrapbook Memory Book",
                    modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )

                // An empty list shows a centred hint instead of the card gallery.
                if (graduatedDragons.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "No graduated dragons here yet. Help your active dragons grow big and graduate them to see them here!",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Scrapbook gallery, scrollable sideways and, for a card taller than its share, up and down
                    Box(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        // The outer Box scrolls vertically and the Row scrolls horizontally. Each
                        // scroll state is remembered separately, so both positions survive
                        // recomposition.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(rememberScrollState())
                                .padding(horizontal = 16.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The cards follow the same list order as the islands in the sky.
                            graduatedDragons.forEach { dragon ->
                                PolaroidMemoryCard(dragon)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Builds a Bundle carrying the volume setting, sanitizes the text and speaks it with QUEUE_FLUSH.
 * QUEUE_FLUSH drops anything still queued, so a quick second tap restarts the greeting instead of
 * queuing it behind the first. No utterance id is given.
 */
private fun speak(context: Context, soundVolume: Float, ttsState: MutableState<TextToSpeech?>, text: String) {
    val params = Bundle(); params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, soundVolume)
    try {
        // Sanitizing happens inside the try, so an exception from it or from speak is caught. In
        // that case nothing is spoken, and the log entry holds the unsanitized text.
        val safeText = TtsSanitizer.sanitize(text)
        ttsState.value?.speak(safeText, TextToSpeech.QUEUE_FLUSH, params, null)
    } catch (e: Exception) {
        DevLogger.log(context, "TTS_BLOCKED", "Blocked phrase: '$text'", e)
    }
}

@Composable
fun PolaroidMemoryCard(dragon: DragonHatchProgress) {
    // The formatter is remembered, so each card keeps one across recompositions. The pattern gives
    // the full month name, the day without a leading zero and a four-digit year, in the device
    // locale.
    val dateFormat = remember { SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()) }
    // Timestamps are passed to Date as epoch milliseconds. A null timestamp shows a fixed
    // placeholder label instead of a date.
    val hatchDate = dragon.hatchTimestamp?.let { dateFormat.format(Date(it)) } ?: "Cozy Egg"
    val graduatedDate = dragon.graduatedTimestamp?.let { dateFormat.format(Date(it)) } ?: "Sky-Day"

    // The fixed 230 dp width makes the row scroll sideways once the cards together are wider than
    // the screen.
    Card(
        modifier = Modifier
            .width(230.dp)
            .shadow(elevation = 6.dp, shape = RoundedCornerShape(8.dp))
            .padding(vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Simulated memory photo
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(130.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(Color(0xFFE0F2F1)),
                contentAlignment = Alignment.Center
            ) {
                // The first matching branch wins and case is ignored. So "Wildfire" gets the fire
                // emoji, a type containing both "Water" and "Wind" gets water, and a type matching
                // none gets the leaf.
                val typeEmoji = when {
                    dragon.dragonType.contains("Fire", ignoreCase = true) -> "🔥🐉"
                    dragon.dragonType.contains("Water", ignoreCase = true) -> "💧🐉"
                    dragon.dragonType.contains("Wind", ignoreCase = true) -> "🌪️🐉"
                    dragon.dragonType.contains("Light", ignoreCase = true) -> "✨🐉"
                    else -> "🌿🐉"
                }
                Text(text = typeEmoji, fontSize = 54.sp)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Identity labels
            Text(
                text = dragon.dragonName,
                color = Color(0xFF263238),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = dragon.dragonType,
                color = Color(0xFF00796B),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Chronological metadata
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Each row puts its label on the left and its date or placeholder on the right.
                MemoryLabelValue("Hatched:", hatchDate)
                MemoryLabelValue("Graduated:", graduatedDate)
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Chores scrapbook stickers
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF5F7FA), RoundedCornerShape(6.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "Grew up on Chores:",
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
                // A null or empty list means no chores and falls back to "Daily tasks". Entries
                // are comma-separated and trimmed, and empty ones are dropped.
                val grewUp = dragon.grewUpOnRoutines?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
                if (grewUp.isEmpty()) {
                    Text(
                        text = "Daily tasks",
                        color = Color.DarkGray,
                        fontSize = 11.sp
                    )
                } else {
                    // Example: "Sweep, , Dishes,Feed,Read" gives four entries once the blank one
                    // is dropped. The first three are shown as bullets, and the line below reads
                    // "and 1 more memories...".
                    grewUp.take(3).forEach { item ->
                        Text(
                            text = "• $item",
                            color = Color(0xFF37474F),
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }
                    // The overflow line appears only when there are more than three entries; it
                    // counts the entries that are not shown.
                    if (grewUp.size > 3) {
                        Text(
                            text = "and ${grewUp.size - 3} more memories...",
                            color = Color.Gray,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(start = 6.dp)
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun MemoryLabelValue(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the value to the right edge of the
    // full-width row. Top alignment keeps their first lines level if the value wraps.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            color = Color.Gray,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium
        )
        Text(
            text = value,
            color = Color(0xFF37474F),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
