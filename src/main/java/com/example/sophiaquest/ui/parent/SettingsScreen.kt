/*
 * Shows the grown-ups' settings. A SettingsViewModel built from the repository exposes the
 * settings as state flows, mostly string values, which the screen collects and maps to switches,
 * sliders, text fields and chips, calling the matching setter whenever one changes. The Space
 * switch skips the view model and reads and writes the repository's module flag directly. Backup
 * goes through the system document pickers: the picked URI, the password and an export flag go to
 * transferBackup on the IO dispatcher, and a successful import clears the activity's view models
 * and recreates the activity. Turning a reminder on also asks for notification permission when it
 * is needed.
 */
package com.example.sophiaquest.ui.parent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.ui.kid.dollars
import com.example.sophiaquest.utils.BackupUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The grown-ups' settings: one control for each setting [SettingsViewModel] holds, the Space
 * module switch, and a password-protected backup to and from a file the grown-up picks.
 */
@Composable
fun SettingsScreen(
    onNavigate: (NavKey) -> Unit,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // The view model is scoped to the nearest ViewModelStoreOwner, so the factory runs once per
    // owner; an existing model keeps the repository it was first built with.
    val viewModel: SettingsViewModel = viewModel(
        factory = viewModelFactory { initializer { SettingsViewModel(repository) } }
    )
    val context = LocalContext.current
    // The screen needs a ComponentActivity host; with any other host the cast fails.
    val activity = LocalActivity.current as ComponentActivity
    val scope = rememberCoroutineScope()
    // collectAsState on these StateFlows starts from their current value, so no initial value is
    // given.
    val calmMode by viewModel.calmMode.collectAsState()
    val soundVolume by viewModel.soundVolume.collectAsState()
    val musicEnabled by viewModel.musicEnabled.collectAsState()
    val eveningHour by viewModel.eveningMusicStartHour.collectAsState()
    val pinRequired by viewModel.pinRequired.collectAsState()
    val saveSplit by viewModel.saveSplit.collectAsState()
    val spendSplit by viewModel.spendSplit.collectAsState()
    val giveSplit by viewModel.giveSplit.collectAsState()
    val routineLayer by viewModel.routineLayerEnabled.collectAsState()
    val dragonLayer by viewModel.dragonLayerEnabled.collectAsState()
    val moneyLayer by viewModel.moneyLayerEnabled.collectAsState()
    val dailyReminder by viewModel.dailyReminderEnabled.collectAsState()
    val weeklyReminder by viewModel.weeklyReminderEnabled.collectAsState()
    val childAge by viewModel.childAge.collectAsState()
    val reconciliations by viewModel.reconciliationEntries.collectAsState()
    // The starting value of false shows the Space switch as off until the flag emits.
    val spaceEnabled by repository.isModuleEnabled("space").collectAsState(initial = false)

    var newPin by remember { mutableStateOf("") }
    // The list is re-created whenever any stored split changes, which throws away unsaved edits in
    // the three fields.
    var splits by remember(saveSplit, spendSplit, giveSplit) { mutableStateOf(listOf(saveSplit, spendSplit, giveSplit)) }
    var password by remember { mutableStateOf("") }

    // A restored database is opened anew by a fresh activity; the view models holding the closed
    // one go with the old activity.
    fun backup(uri: Uri?, export: Boolean) {
        // A null URI means the picker was cancelled, and nothing happens.
        if (uri == null) return
        scope.launch {
            val result = transferBackup(context, uri, password, export)
            // A failure shows the exception's message; otherwise the message names the finished
            // operation.
            val message = result.exceptionOrNull()?.message ?: if (export) "Backup saved." else "Backup restored."
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            // Only a successful import clears and recreates the activity; clearing first means the
            // new activity builds its view models from scratch.
            if (!export && result.isSuccess) {
                activity.viewModelStore.clear()
                activity.recreate()
            }
        }
    }
    // The string passed to launch becomes the suggested file name, and the callback receives null
    // when the user cancels.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { backup(it, true) }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { backup(it, false) }
    // From Android 13 a reminder is shown only with the notification permission: turning one on asks for it.
    val notifyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Permission is requested only when a reminder is being turned on, on Android 13 or later, and
    // when it is not yet granted. The result is ignored, and the setting is saved either way.
    fun askToNotify(on: Boolean) {
        if (on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Text("Settings", fontSize = 26.sp, fontWeight = FontWeight.Bold) }
        item { SwitchRow("Calm mode", calmMode == "true") { viewModel.setCalmMode(it) } }
        item {
            Text("Sound volume")
            // A stored volume that is not a number shows as full (1f) on the slider's default 0 to
            // 1 range.
            Slider(soundVolume.toFloatOrNull() ?: 1f, { viewModel.setSoundVolume(it) })
        }
        item { SwitchRow("Music", musicEnabled == "true") { viewModel.setMusicEnabled(it) } }
        item {
            // A stored hour that is not a number shows as 17.
            val hour = eveningHour.toIntOrNull() ?: 17
            Text("Evening music from $hour:00")
            // The range 0..23 with 22 steps gives 24 stops, one per hour, and the value is
            // rounded; for example, 17.4 is saved as 17.
            Slider(hour.toFloat(), { viewModel.setEveningMusicStartHour(it.roundToInt()) }, valueRange = 0f..23f, steps = 22)
        }
        item { SwitchRow("Ask for the PIN", pinRequired == "true") { viewModel.setPinRequired(it) } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    newPin, { newPin = it.filter(Char::isDigit) }, Modifier.weight(1f), label = { Text("New PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true,
                )
                // The PIN is handed to the view model, and the field is cleared straight after.
                Button(enabled = newPin.isNotEmpty(), onClick = { viewModel.setParentPin(newPin); newPin = "" }) { Text("Save PIN") }
            }
        }
        item {
            Text("Jar split: save, spend, give (%)")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each field replaces only its own entry in a copy of the list, so the other two
                // edits are kept.
                listOf("Save", "Spend", "Give").forEachIndexed { i, jar ->
                    OutlinedTextField(
                        splits[i], { v -> splits = splits.toMutableList().also { it[i] = v } }, Modifier.weight(1f),
                        label = { Text(jar) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                    )
                }
            }
            Button(onClick = {
                val (save, spend, give) = splits.map { it.toIntOrNull() ?: 0 }
                viewModel.updateSplits(save, spend, give)
            }) { Text("Save split") }
        }
        item { SwitchRow("Routine layer", routineLayer == "true") { viewModel.setRoutineLayerEnabled(it) } }
        item { SwitchRow("Dragon layer", dragonLayer == "true") { viewModel.setDragonLayerEnabled(it) } }
        item { SwitchRow("Money layer", moneyLayer == "true") { viewModel.setMoneyLayerEnabled(it) } }
        item { SwitchRow("Space lessons", spaceEnabled) { scope.launch { repository.setModuleEnabled("space", it) } } }
        // askToNotify runs before the setter, and the switch value is saved whether or not
        // permission is granted.
        item { SwitchRow("Daily reminder", dailyReminder == "true") { askToNotify(it); viewModel.setDailyReminderEnabled(context, it) } }
        item { SwitchRow("Weekly reminder", weeklyReminder == "true") { askToNotify(it); viewModel.setWeeklyReminderEnabled(context, it) } }
        item {
            Text("Child's age")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips compare the stored string exactly, so a stored age that is not one of
                // these four leaves every chip unselected.
                listOf("5", "6", "7", "8+").forEach { age ->
                    FilterChip(selected = childAge == age, onClick = { viewModel.setChildAge(age) }, label = { Text(age) })
                }
            }
        }
        item { Text("Jar counts", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        if (reconciliations.isEmpty()) item { Text("No jar has been counted yet.") }
        items(reconciliations, key = { it.id }) { entry ->
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(entry.timestamp))
            Text("$day  ${entry.jarType}  ${dollars(entry.amountCents)}  ${entry.note.orEmpty()}", fontSize = 12.sp)
        }
        item { Text("Backup", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        item {
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Backup password") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both pickers can be opened only while a password has been typed.
                Button(enabled = password.isNotEmpty(), onClick = { exportLauncher.launch("sophiaquest.backup") }) { Text("Export backup") }
                Button(enabled = password.isNotEmpty(), onClick = { importLauncher.launch(arrayOf("*/*")) }) { Text("Import backup") }
            }
        }
    }
}

/**
 * BackupUtils works on files: an export is written to a cache file and copied to the picked
 * document, an import copies the document in first.
 */
private suspend fun transferBackup(context: Context, uri: Uri, password: String, export: Boolean) =
    withContext(Dispatchers.IO) {
        // Both directions use one fixed cache file, and the also below deletes it whether the
        // transfer succeeds or fails.
        val file = File(context.cacheDir, "backup.tmp")
        val resolver = context.contentResolver
        // runCatching turns any exception from the steps below, including a null stream hitting
        // !!, into a failed Result.
        runCatching {
            if (export) {
                // getOrThrow rethrows a failed export inside runCatching, so the copy is skipped
                // and the failure becomes this Result.
                BackupUtils.exportDatabase(context, password.toCharArray(), file).getOrThrow()
                resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            } else {
                // The picked document is copied into the cache file first, because the import
                // reads from a file.
                resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                BackupUtils.importDatabase(context, password.toCharArray(), file).getOrThrow()
            }
        }.also { file.delete() }
    }
