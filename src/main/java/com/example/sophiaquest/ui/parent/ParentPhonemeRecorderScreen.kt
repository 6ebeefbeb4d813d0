/*
 * Lets a parent record, play back and delete one audio clip per entry of PHONEME_SCRIPT, storing
 * each clip in PhonemeAudioStore under the entry's key. The list shows every script entry. Tapping
 * Record goes through requestRecord, which either opens RecordDialog at once or asks for
 * RECORD_AUDIO first and opens it from the permission callback. A non-null recordingEntry is what
 * shows the dialog. RecordDialog runs a PhonemeRecorder behind a countdown, saves the captured PCM
 * as WAV bytes, then offers a preview or a retry. Stored clips are not observable state, so
 * refreshTick is bumped after a delete or when the dialog closes, and each row then re-checks
 * whether its clip exists.
 */
package com.example.sophiaquest.ui.parent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat

import com.example.sophiaquest.audio.PhonemeRecorder
import com.example.sophiaquest.theme.LocalCalmMode
import com.example.sophiaquest.ui.kid.literacy.PHONEME_SCRIPT
import com.example.sophiaquest.ui.kid.literacy.PhonemeScriptEntry
import com.example.sophiaquest.utils.PhonemeAudioStore

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both durations are in milliseconds and are passed to PhonemeRecorder.start. The dialog's
 * countdown of three 600 ms steps also totals 1,800 ms, the same length as AMBIENT_MS.
 */
private const val AMBIENT_MS = 1_800
private const val SPEECH_MS = 1_600

/**
 * Parent-facing screen for recording a sound clip for each phoneme in the
 * script. Once a clip exists, its row can play, re-record or delete it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParentPhonemeRecorderScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Counter with no meaning of its own. It is a remember key for each row's exists() lookup, so
    // incrementing it makes every composed row re-read the store.
    val refreshTick = remember { mutableIntStateOf(0) }
    // Entry whose RecordDialog is open, with null meaning no dialog. requestRecord or the
    // permission callback sets it, and the dialog's onClose clears it.
    val recordingEntry = remember { mutableStateOf<PhonemeScriptEntry?>(null) }
    // Entry waiting for the microphone permission result.
    val pendingEntry = remember { mutableStateOf<PhonemeScriptEntry?>(null) }

    // Runs after the system permission prompt. The pending entry is read and cleared first, so a
    // later result cannot reopen an old entry. A grant opens the dialog for that entry, a denial
    // shows a toast, and a grant with no pending entry does nothing.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val pending = pendingEntry.value
        pendingEntry.value = null
        if (ok && pending != null) {
            recordingEntry.value = pending
        } else if (!ok) {
            Toast.makeText(context, "Microphone permission is needed to record sounds.", Toast.LENGTH_LONG).show()
        }
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Phoneme sounds") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } },
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {}
            // Compose lazy lists reject duplicate keys, so every PHONEME_SCRIPT entry needs a
            // distinct key. Keying also keeps each row's cached recorded flag with its entry, and
            // that flag is recomputed only when refreshTick or the key changes.
            items(PHONEME_SCRIPT, key = { it.key }) { e ->
                PhonemeRow(
                    entry = e,
                    recorded = remember(refreshTick.intValue, e.key) { PhonemeAudioStore.exists(context, e.key) },
                    onPlay = { PhonemeAudioStore.play(context, e.key) },
                    onRecord = { requestRecord(context, permLauncher, recordingEntry, pendingEntry, e) },
                    onDelete = {
                        PhonemeAudioStore.delete(context, e.key)
                        refreshTick.intValue++
                    },
                )
            }
        }
    }

    // Placed outside the Scaffold so it overlays the list. Closing clears the entry, which removes
    // the dialog from composition and so cancels its recorder through its DisposableEffect. It
    // also bumps refreshTick, so the row's mark reflects a newly saved clip.
    recordingEntry.value?.let { e ->
        RecordDialog(
            entry = e,
            onClose = {
                recordingEntry.value = null
                refreshTick.intValue++
            },
        )
    }
}

/**
 * If RECORD_AUDIO is already granted, this opens the dialog straight away. Otherwise it parks the
 * entry in pendingEntry and starts the system prompt, leaving permLauncher's callback to open the
 * dialog. pendingEntry is set before launch because that callback reads it.
 */
private fun requestRecord(
    context: Context,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    recordingEntry: MutableState<PhonemeScriptEntry?>,
    pendingEntry: MutableState<PhonemeScriptEntry?>,
    entry: PhonemeScriptEntry,
) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) {
        recordingEntry.value = entry
    } else {
        pendingEntry.value = entry
        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * One card per script entry: a star for core entries, the letters with their anchor word and
 * guidance, and a green check or grey dash for whether a clip exists. A missing clip offers only
 * Record. An existing clip offers Play, Re-record and Delete, and Re-record uses the same onRecord
 * path.
 */
@Composable
private fun PhonemeRow(
    entry: PhonemeScriptEntry,
    recorded: Boolean,
    onPlay: () -> Unit,
    onRecord: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (entry.core) "⭐" else "", Modifier.width(24.dp), fontSize = 18.sp)
                Column(Modifier.weight(1f)) {
                    Text(
                        "${entry.letters}  ·  like in ${entry.anchorWord}",
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        entry.guidance,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    )
                }
                Text(
                    if (recorded) "✓" else "–",
                    Modifier.padding(start = 8.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (recorded) Color(0xFF2E7D32)
                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (recorded) {
                    OutlinedButton(onClick = onPlay) { Text("Play") }
                    OutlinedButton(onClick = onRecord) { Text("Re-record") }
                    TextButton(onClick = onDelete) { Text("Delete") }
                } else {
                    Button(onClick = onRecord) { Text("Record") }
                }
            }
        }
    }
}

/**
 * COUNTDOWN runs until the recorder reports speech, RECORDING follows from onSpeaking, PREVIEW
 * follows a successful save, and ERROR covers no captured audio or a failed save.
 */
private enum class RecPhase { COUNTDOWN, RECORDING, PROCESSING, PREVIEW, ERROR }

@Composable
private fun RecordDialog(entry: PhonemeScriptEntry, onClose: () -> Unit) {
    val context = LocalContext.current
    val calmMode = LocalCalmMode.current
    val scope = rememberCoroutineScope()

    // One recorder per dialog instance, kept while the dialog stays in composition and reused
    // across retries.
    val recorder = remember { PhonemeRecorder() }
    var phase by remember { mutableStateOf(RecPhase.COUNTDOWN) }
    var count by remember { mutableIntStateOf(3) }
    var level by remember { mutableFloatStateOf(0f) }
    var attempt by remember { mutableIntStateOf(0) }

    // Stops any capture in progress whenever the dialog leaves composition, including after Done
    // and Cancel, which call onClose without touching the recorder.
    DisposableEffect(Unit) { onDispose { recorder.cancel() } }

    // Used for back and outside-tap dismissal, and it cancels the recorder before closing.
    fun cancel() { recorder.cancel(); onClose() }

    // Each retry bumps attempt, which restarts recording and the countdown.
    LaunchedEffect(attempt) {
        // Resetting state first means a retry from PREVIEW or ERROR shows a fresh countdown from 3
        // with an empty meter.
        phase = RecPhase.COUNTDOWN
        count = 3
        level = 0f
        // onLevel feeds the meter and onSpeaking switches the view to RECORDING. onFinished hops
        // into the dialog's composition scope before saving, so if the dialog has already left
        // composition the save and phase change do not run.
        recorder.start(
            ambientMs = AMBIENT_MS,
            maxSpeechMs = SPEECH_MS,
            onLevel = { level = it },
            onSpeaking = { phase = RecPhase.RECORDING },
            onFinished = { pcm ->
                scope.launch {
                    // Null PCM means nothing usable was captured. Otherwise the samples are
                    // wrapped as WAV bytes and saved under the entry's key, and a false return
                    // from save is also shown as ERROR.
                    if (pcm == null) {
                        phase = RecPhase.ERROR
                    } else if (PhonemeAudioStore.save(context, entry.key, PhonemeMedia.buildWavBytes(pcm))) {
                        phase = RecPhase.PREVIEW
                    } else {
                        phase = RecPhase.ERROR
                    }
                }
            },
        )
        // Counts 3, 2, 1 at 600 ms each, 1,800 ms in total. The loop runs alongside the recorder
        // and keeps updating count after speech starts. A new attempt cancels this coroutine and
        // starts over.
        for (i in 3 downTo 1) {
            count = i
            delay(600)
        }
    }

    Dialog(onDismissRequest = { cancel() }) {
        Card(shape = RoundedCornerShape(24.dp)) {
            Column(
                Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "${entry.letters}  ·  like in ${entry.anchorWord}",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
                Text(
                    entry.guidance,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )

                // Content below the header changes by phase, while the letters and guidance stay
                // visible in every phase.
                when (phase) {
                    RecPhase.COUNTDOWN -> {
                        Text(text = "Get ready…", fontSize = 16.sp)
                        Text(count.toString(), color = MaterialTheme.colorScheme.primary, fontSize = 64.sp, fontWeight = FontWeight.Black)
                        Text(
                            text = "Stay quiet so we can hear the room.",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    RecPhase.RECORDING -> {
                        Text(text = "Say it now! 🎙️", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = Color(0xFFC62828))
                        LevelMeter(level, calmMode)
                    }
                    RecPhase.PROCESSING -> {
                        CircularProgressIndicator()
                        Text("Cleaning it up…", fontSize = 16.sp)
                    }
                    RecPhase.PREVIEW -> {
                        Text("Here's your sound! 🎉", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // Plays the clip just saved, read back from the store by the entry's key.
                        OutlinedButton(onClick = { PhonemeAudioStore.play(context, entry.key) }) { Text("Play") }
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Again bumps attempt, which reruns the LaunchedEffect and records
                            // anew. Done closes and keeps the saved clip.
                            TextButton(onClick = { attempt++ }) { Text("Again") }
                            Button(onClick = onClose) { Text("Done") }
                        }
                    }
                    RecPhase.ERROR -> {
                        Text("Hmm, I didn't catch that.", fontSize = 16.sp, textAlign = TextAlign.Center)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            TextButton(onClick = onClose) { Text("Cancel") }
                            // Retrying reuses the same recorder and entry through the attempt key.
                            // Cancel closes without saving anything new.
                            Button(onClick = { attempt++ }) { Text("Try again") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Horizontal bar showing the live input level inside a rounded track.
 */
@Composable
private fun LevelMeter(level: Float, calmMode: Boolean) {
    // Clamping keeps the fill between empty and full. For level 0.5 the bar fills half the track
    // normally, and 0.15 + 0.5 × 0.85 = 0.575 in calm mode. Level 0 still shows 0.15 in calm mode,
    // and level 1 fills the track in both modes.
    val frac = level.coerceIn(0f, 1f)
    Box(
        Modifier
            .fillMaxWidth()
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.TopStart,
    ) {
        // In calm mode the bar keeps a 15% baseline and moves less.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(if (calmMode) (0.15f + frac * 0.85f).coerceAtMost(1f) else frac)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.primary),
        )
    }
}
