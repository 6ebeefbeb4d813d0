package com.example.sophiaquest.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.sophiaquest.data.SophiaQuestRepository
import kotlinx.coroutines.launch

/**
 * The first-run screen. It asks for the child's name, which the kid screens greet with (left blank,
 * their default stays), and its start button marks onboarding as done, the only way past it.
 */
@Composable
fun OnboardingScreen(repository: SophiaQuestRepository, modifier: Modifier = Modifier) {
    // Held with remember alone, so the typed name lasts only as long as this composition.
    var childName by remember { mutableStateOf("") }
    // The saves run in this screen's scope, and leaving composition cancels any that is still
    // running.
    val scope = rememberCoroutineScope()
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Welcome to SophiaQuest! 🐉", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text("Chores, a dragon to hatch, money jars, reading and space.", textAlign = TextAlign.Center)
        OutlinedTextField(
            value = childName,
            onValueChange = { childName = it },
            label = { Text("Child's name") },
            singleLine = true
        )
        // Each tap launches its own coroutine, so a second tap writes the same two settings again.
        Button(onClick = {
            scope.launch {
                // The name is stored first: the flag below takes this screen away.
                if (childName.isNotBlank()) repository.saveSetting("child_name", childName.trim())
                // Written even when the name is blank, so leaving the field empty never blocks the
                // way past.
                repository.saveSetting("onboarding_completed", "true")
            }
        }) { Text("Let's start!") }
    }
}
