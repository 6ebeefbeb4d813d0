/*
 * Shows the grown-ups' dashboard as one lazy list fed by two repository flows, pending completions
 * and the active hatching dragon, each collected with a starting value so the list draws before
 * the first emission. Each pending row loads its own task and approves or rejects the completion
 * through repository transaction functions. Graduation only writes a setting that holds the
 * dragon's id, and a new egg is inserted directly through the DAO. Every write runs in the
 * screen's coroutine scope, and the screen never edits its lists itself: what it shows comes from
 * the collected flows.
 */
package com.example.sophiaquest.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.ParentPhonemeRecorder
import com.example.sophiaquest.ParentSettings
import com.example.sophiaquest.ParentTaskManager
import com.example.sophiaquest.data.DragonHatchProgress
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.data.Task
import com.example.sophiaquest.data.approveCompletionTransaction
import com.example.sophiaquest.data.rejectCompletionTransaction
import com.example.sophiaquest.ui.kid.dollars
import kotlinx.coroutines.launch

/**
 * The grown-ups' home: the extra jobs waiting for approval (approving pays the jars, rejecting
 * pays nothing), the doors to the chores, the settings and the phoneme recorder, and the dragons:
 * the hatched active dragon's graduation, which the Nook then holds, and a new egg.
 */
@Composable
fun ParentDashboardScreen(
    onNavigate: (NavKey) -> Unit,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    val scope = rememberCoroutineScope()
    // The empty starting list means "Nothing is waiting." shows until the first emission arrives.
    val pending by repository.dao.getPendingCompletions().collectAsState(initial = emptyList())
    // A null start hides the graduation button until the dragon has loaded.
    val activeDragon by repository.getActiveHatchingDragon().collectAsState(initial = null)
    var eggName by remember { mutableStateOf("") }
    // The default "Fire" matches the first chip, so one chip always starts selected; both fields
    // live only as long as the screen stays in composition.
    var eggType by remember { mutableStateOf("Fire") }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("Grown-ups", fontSize = 26.sp, fontWeight = FontWeight.Bold) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onNavigate(ParentTaskManager) }) { Text("Chores") }
                Button(onClick = { onNavigate(ParentSettings) }) { Text("Settings") }
                Button(onClick = { onNavigate(ParentPhonemeRecorder) }) { Text("Sounds") }
            }
        }
        item { Text("Extra jobs to approve", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        // This item is added only when the list is empty, so the screen shows either it or the
        // rows, never both.
        if (pending.isEmpty()) item { Text("Nothing is waiting.") }
        // Keying by completion id keeps each row, and the task it has loaded, attached to its own
        // completion when other rows go away.
        items(pending, key = { it.id }) { completion ->
            val task by produceState<Task?>(null, completion.taskId) { value = repository.dao.getTaskById(completion.taskId) }
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(task?.title ?: "Extra job", fontWeight = FontWeight.Bold)
                        Text("${completion.completionDate} · ${dollars(task?.rewardCents ?: 0)}", fontSize = 12.sp)
                    }
                    // Neither button removes the row from this screen; the list changes only when
                    // the pending flow emits again.
                    OutlinedButton(onClick = { scope.launch { repository.rejectCompletionTransaction(completion.id) } }) { Text("Reject") }
                    Button(onClick = { scope.launch { repository.approveCompletionTransaction(completion.id) } }, Modifier.padding(start = 8.dp)) { Text("Approve") }
                }
            }
        }
        item { Text("Dragons", fontSize = 18.sp, fontWeight = FontWeight.Bold) }
        // The button appears only when there is an active dragon and it has hatched, and it stores
        // that dragon's id as a string under "prepare_graduation_id".
        activeDragon?.takeIf { it.isHatched }?.let { dragon ->
            item { Button(onClick = { scope.launch { repository.saveSetting("prepare_graduation_id", dragon.id.toString()) } }) { Text("Prepare ${dragon.dragonName}'s graduation 🎓") } }
        }
        item { OutlinedTextField(eggName, { eggName = it }, Modifier.fillMaxWidth(), label = { Text("New egg's name") }, singleLine = true) }
        item {
            // The types dragonPalette() draws in their own colours.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Any type not in this list cannot be picked here.
                listOf("Fire", "Water", "Wind", "Light", "Earth", "Shadow", "Galaxy", "Nature").forEach { type ->
                    FilterChip(selected = eggType == type, onClick = { eggType = type }, label = { Text(type) })
                }
            }
        }
        item {
            // The button stays disabled while the name is blank. The egg is built, with the name
            // trimmed (for example "  Ember " becomes "Ember"), before the field is cleared, so
            // clearing the field does not change what is inserted; all other DragonHatchProgress
            // fields keep their defaults.
            Button(enabled = eggName.isNotBlank(), onClick = {
                val egg = DragonHatchProgress(dragonName = eggName.trim(), dragonType = eggType)
                scope.launch { repository.dao.insertDragonProgress(egg) }
                eggName = ""
            }) { Text("Add egg") }
        }
    }
}
