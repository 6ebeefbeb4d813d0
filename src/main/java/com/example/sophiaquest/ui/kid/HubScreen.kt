package com.example.sophiaquest.ui.kid

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.KidDragonNook
import com.example.sophiaquest.KidHub
import com.example.sophiaquest.KidJars
import com.example.sophiaquest.KidLiteracyHub
import com.example.sophiaquest.KidToday
import com.example.sophiaquest.ParentDashboard
import com.example.sophiaquest.SpaceHome
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.ui.components.KidBottomNavigation
import com.example.sophiaquest.ui.components.clearPinEntryAfterDelay
import com.example.sophiaquest.utils.BackupUtils
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The root screen: a greeting, one tile per part of the app whose layer or module is on, and the
 * grown-ups door, which asks for the parent PIN first when one is required.
 */
@Composable
fun HubScreen(onNavigate: (NavKey) -> Unit, repository: SophiaQuestRepository, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The default is shown until the setting loads, and whenever none is saved.
    val childName by repository.getSettingFlow("child_name", "Lina").collectAsState(initial = "Lina")
    // These start false, so each tile appears only after its flow reports the part is on.
    val dragonEnabled by repository.isDragonLayerEnabled().collectAsState(initial = false)
    val moneyEnabled by repository.isMoneyLayerEnabled().collectAsState(initial = false)
    val spaceEnabled by repository.isModuleEnabled("space").collectAsState(initial = false)
    // Stored as a string: only exactly "true" asks for the PIN.
    val pinRequired by repository.getSettingFlow("parent_pin_required", "false").collectAsState(initial = "false")
    var askingPin by remember { mutableStateOf(false) }
    // Kept as a MutableState so that clearPinEntryAfterDelay can clear it.
    val pinEntry = remember { mutableStateOf("") }

    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    // The engine is created once. Its language is set only when it starts successfully.
    LaunchedEffect(Unit) {
        tts.value = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) tts.value?.setLanguage(Locale.getDefault())
        }
    }
    // TtsDisposable is this effect's result and runs when the hub leaves the composition.
    DisposableEffect(Unit) { TtsDisposable(tts) }

    Scaffold(
        modifier = modifier,
        bottomBar = {
            // The bar sanitizes its phrases before it speaks them.
            KidBottomNavigation(
                currentScreen = KidHub,
                dragonEnabled = dragonEnabled,
                moneyEnabled = moneyEnabled,
                spaceEnabled = spaceEnabled,
                onNavigate = onNavigate,
                speak = { text -> tts.value?.speak(text, TextToSpeech.QUEUE_FLUSH, null, null) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Hello, $childName!", style = MaterialTheme.typography.headlineMedium)
            HubTile("📋", "Today") { onNavigate(KidToday) }
            if (moneyEnabled) HubTile("🪙", "Jars") { onNavigate(KidJars) }
            if (dragonEnabled) HubTile("🐉", "Dragon Nook") { onNavigate(KidDragonNook) }
            HubTile("📖", "Reading") { onNavigate(KidLiteracyHub) }
            if (spaceEnabled) HubTile("🚀", "Space") { onNavigate(SpaceHome) }
            OutlinedButton(onClick = { if (pinRequired == "true") askingPin = true else onNavigate(ParentDashboard) }) {
                Text(if (pinRequired == "true") "Grown-ups 🔒" else "Grown-ups")
            }
            if (askingPin) {
                OutlinedTextField(
                    value = pinEntry.value,
                    onValueChange = { pinEntry.value = it },
                    label = { Text("Parent PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                )
                Button(onClick = {
                    scope.launch {
                        // A missing stored PIN is passed to verifyPin as an empty string.
                        if (BackupUtils.verifyPin(pinEntry.value, repository.getSettingValue("parent_pin") ?: "")) {
                            // The field is closed and cleared before leaving, so it is not shown
                            // open on the way back.
                            askingPin = false
                            pinEntry.value = ""
                            onNavigate(ParentDashboard)
                        } else {
                            // A wrong entry leaves the field open and clears it after a delay.
                            clearPinEntryAfterDelay(pinEntry)
                        }
                    }
                }) { Text("Open") }
            }
        }
    }
}

@Composable
private fun HubTile(emoji: String, label: String, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(emoji, fontSize = 28.sp)
            Text(label, style = MaterialTheme.typography.titleMedium)
        }
    }
}
