/*
 * Runs a two-minute guided toothbrushing timer in which a countdown drives the on-screen
 * instruction, the progress ring, spoken prompts and background music. Three pieces of state,
 * timeLeft, isRunning and hasFinished, are shared by all effects and buttons. A LaunchedEffect
 * keyed on isRunning ticks timeLeft down once a second, and a LaunchedEffect keyed on timeLeft
 * reacts to the quarter boundaries and to zero. A session finishes either when the count reaches
 * zero while running or on a long press of the character; both paths speak a closing line, play a
 * fanfare and launch CompleteTaskAction for taskId. Sound volume and calm mode come from
 * repository settings, while the speech engine is built once and is shut down, along with the
 * music, when the screen leaves composition.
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
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.utils.AppMusicManager
import com.example.sophiaquest.utils.DevLogger
import com.example.sophiaquest.utils.TtsSanitizer
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Uses taskId only to hand it to CompleteTaskAction on completion, and wires onBack straight to
 * the top bar's back arrow, so leaving mid-session relies on the dispose effects below to stop
 * music, speech and the screen-on flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToothbrushingScreen(
    taskId: Long,
    onBack: () -> Unit,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The hosting Android View, used only to toggle keepScreenOn.
    val view = LocalView.current
    
    // 4 steps, 30 seconds each
    val totalDuration = 120
    // Seconds remaining, from 120 down to 0; remember keeps it across recompositions but not
    // across leaving the screen, so each new visit starts at 120.
    var timeLeft by remember { mutableStateOf(totalDuration) }
    var isRunning by remember { mutableStateOf(false) }
    // Guards against completing twice: the long press checks it, and the Play button uses it to
    // decide whether to reset to 120 first.
    var hasFinished by remember { mutableStateOf(false) }

    val soundVolumeStr by repository.getSettingFlow("sound_volume", "1.0").collectAsState(initial = "1.0")
    // A stored value that doesn't parse as a float falls back to full volume.
    val soundVolume = soundVolumeStr.toFloatOrNull() ?: 1.0f
    val calmModeStr by repository.getSettingFlow("calm_mode", "false").collectAsState(initial = "false")
    // Only the exact string "true" turns calm mode on; any other value, including "True", leaves
    // it off.
    val calmMode = calmModeStr == "true"

    // Prevent sleep while running
    DisposableEffect(isRunning) {
        // Because the effect is keyed on isRunning, each toggle first runs the old onDispose,
        // which clears the flag, and then sets the new value; leaving the screen clears it for
        // good.
        view.keepScreenOn = isRunning
        onDispose { view.keepScreenOn = false }
    }

    // Text-to-speech engine
    var tts by remember { mutableStateOf<TextToSpeech?>(null) }
    
    LaunchedEffect(Unit) {
        // Built once per entry into composition, and the init callback applies the default locale
        // only on SUCCESS; until the engine is assigned, speak sees null and stays silent.
        tts = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts?.language = Locale.getDefault()
            }
        }
    }
    
    DisposableEffect(Unit) {
        onDispose {
            // Releases the engine when the screen leaves composition.
            tts?.shutdown()
        }
    }

    // Handle Music
    LaunchedEffect(isRunning) {
        if (isRunning) {
            // soundVolume is captured when isRunning changes, so a volume change made while
            // brushing isn't passed to the music until the next pause or start.
            AppMusicManager.playBrushingMusic(context, soundVolume)
        } else {
            AppMusicManager.pauseMusic()
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Cancelling the music effect on exit calls nothing, so this is what ends playback
            // when the screen is left while running.
            AppMusicManager.stopMusic("teeth")
        }
    }

    // Maps the remaining seconds to one of four 30-second steps; for example, timeLeft 75 falls in
    // 61..90 and shows the bottom-teeth prompt, and only 0 reaches "All clean!".
    val instruction = when (timeLeft) {
        in 91..120 -> "Brush your top teeth!"
        in 61..90 -> "Brush your bottom teeth!"
        in 31..60 -> "Brush the inside of your teeth!"
        in 1..30 -> "Brush your tongue and back teeth!"
        else -> "All clean!"
    }

    // Speak steps when they start
    LaunchedEffect(timeLeft) {
        // Runs once per distinct value of timeLeft, so each prompt is requested as the countdown
        // reaches 90, 60 and 30; 120 is requested on first entry and again whenever a reset moves
        // timeLeft back to 120 from another value.
        when (timeLeft) {
            120 -> speak(context, soundVolume, tts, "Ready? Press play to start brushing your teeth!")
            90 -> speak(context, soundVolume, tts, "Halfway through top teeth! Now brush your bottom teeth.")
            60 -> speak(context, soundVolume, tts, "Great job! Now brush the inside of your teeth.")
            30 -> speak(context, soundVolume, tts, "Almost done! Brush your tongue and back teeth.")
            0 -> {
                // The isRunning check prevents a second completion after a long press: that path
                // sets timeLeft to 0 and isRunning to false together, so this branch sees false
                // and does nothing.
                if (isRunning) {
                    isRunning = false
                    hasFinished = true
                    speak(context, soundVolume, tts, "Super job! Your teeth are sparkling clean! A star is here for you!")
                    AppMusicManager.playFanfare(context, soundVolume)
                    // Launched in the remembered composition scope rather than in this effect's
                    // coroutine, so the completion call isn't cancelled if timeLeft changes again,
                    // for example after a quick Brush Again.
                    scope.launch {
                        CompleteTaskAction(repository, taskId).complete()
                    }
                }
            }
        }
    }

    // Count down once per second while running
    LaunchedEffect(isRunning) {
        // Pausing flips isRunning, which cancels this coroutine mid-delay and drops the partial
        // second; a pause 0.7 s into a second followed by a resume waits a full 1000 ms before the
        // next decrement.
        while (isRunning && timeLeft > 0) {
            delay(1000L)
            timeLeft -= 1
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(padding)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Character animation
                Box(
                    modifier = Modifier
                        .size(140.dp)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f), CircleShape)
                        .pointerInput(Unit) {
                            // Long press on the character finishes the session right away
                            detectTapGestures(onLongPress = {
                                if (!hasFinished) {
                                    // Jumps straight to the finished state; setting isRunning to
                                    // false in the same handler keeps the timeLeft == 0 branch
                                    // above from finishing again.
                                    timeLeft = 0
                                    isRunning = false
                                    hasFinished = true
                                    speak(context, soundVolume, tts, "Super job! Your teeth are sparkling clean! A star is here for you!")
                                    AppMusicManager.playFanfare(context, soundVolume)
                                    scope.launch {
                                        CompleteTaskAction(repository, taskId).complete()
                                    }
                                }
                            })
                        },
                    contentAlignment = Alignment.Center
                ) {
                    val infiniteTransition = rememberInfiniteTransition(label = "")
                    // Oscillates between 0.95 and 1.05, taking 1200 ms in each direction; in calm
                    // mode it keeps running but isn't applied.
                    val scale by infiniteTransition.animateFloat(
                        initialValue = 0.95f,
                        targetValue = 1.05f,
                        animationSpec = infiniteRepeatable(
                            animation = tween(1200, easing = EaseInOutSine),
                            repeatMode = RepeatMode.Reverse
                        ),
                        label = ""
                    )
                    // hasFinished is checked first, so the happy dragon shows after either a
                    // natural finish or a long press, even though isRunning is false in both
                    // cases.
                    val character = when {
                        hasFinished -> "🐉✨" // Happy dragon when done
                        isRunning -> "🦖🪥" // Brushing dino
                        else -> "🐉💤"    // Sleeping dragon
                    }
                    
                    Text(
                        text = character,
                        fontSize = 72.sp,
                        modifier = Modifier
                            .align(Alignment.Center)
                            // No pulsing in Calm Mode
                            .graphicsLayer(
                                scaleX = if (calmMode) 1f else scale,
                                scaleY = if (calmMode) 1f else scale
                            )
                    )
                }

                Text(
                    text = instruction,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )

                // Circular Progress & Timer
                val progress = timeLeft.toFloat() / totalDuration
                // progress runs from 1 at the start to 0 at the end; for example, 75 s left fills
                // 75/120 = 0.625 of the ring.
                Box(
                    modifier = Modifier.size(200.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 12.dp,
                        trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                    )
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Shows minutes and zero-padded seconds, so 75 becomes 1:15 and 9 becomes
                        // 0:09.
                        Text(
                            text = String.format(Locale.getDefault(), "%d:%02d", timeLeft / 60, timeLeft % 60),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 42.sp,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = "left",
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                            fontSize = 14.sp
                        )
                    }
                }

                // Controls
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Reset returns to the idle state from any point; moving timeLeft back to 120
                    // also requests the "Ready?" prompt again unless timeLeft was already 120.
                    IconButton(
                        onClick = { 
                            timeLeft = totalDuration
                            isRunning = false
                            hasFinished = false
                        },
                        modifier = Modifier
                            .size(56.dp)
                            .background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.1f), CircleShape)
                    ) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }

                    // After a finish, the first press restores 120 seconds before toggling, so
                    // isRunning turns true and the countdown starts from the top; otherwise the
                    // press simply pauses or resumes.
                    Button(
                        onClick = {
                            if (hasFinished) { timeLeft = totalDuration; hasFinished = false }
                            isRunning = !isRunning
                        },
                        modifier = Modifier
                            .height(56.dp)
                            .padding(horizontal = 24.dp),
                        shape = RoundedCornerShape(28.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = Color.White
                        )
                    ) {
                        Icon(if (isRunning) Icons.Default.Refresh else Icons.Default.PlayArrow, contentDescription = if (isRunning) "Pause" else "Play")
                        Spacer(Modifier.width(8.dp))
                        // The label follows the same states as the character: Pause while running,
                        // Brush Again after a finish, and Start Brushing otherwise, including when
                        // paused mid-session.
                        Text(if (!isRunning) {
                            if (hasFinished) "Brush Again" else "Start Brushing"
                        } else {
                            "Pause"
                        }, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                    }
                }
            }
        }
    }
}

/**
 * Speaks one line at the given volume through the shared engine and replaces anything queued or
 * playing (QUEUE_FLUSH); a null engine makes the call a silent no-op. The text is passed through
 * TtsSanitizer first, and any exception from sanitizing or speaking is caught and logged with the
 * unsanitized phrase, so it doesn't reach the screen.
 */
internal fun speak(
    context: Context,
    soundVolume: Float,
    tts: TextToSpeech?,
    text: String
) {
    // The volume travels in the per-utterance params Bundle, so each call uses whatever
    // soundVolume the caller holds at that moment.
    val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, soundVolume) }
    try {
        val safeText = TtsSanitizer.sanitize(text)
        // A null utteranceId is passed, so no utterance listener can tell these lines apart.
        tts?.speak(safeText, TextToSpeech.QUEUE_FLUSH, params, null)
    } catch (e: Exception) {
        DevLogger.log(context, "TTS_BLOCKED", "Blocked phrase: '$text'", e)
    }
}
