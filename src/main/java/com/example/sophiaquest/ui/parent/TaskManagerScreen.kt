/*
 * Shows the chore list and the add form as one scrolling column: the form's fields live in
 * remembered state, and the list comes from collecting the repository's active-task flow. Adding
 * and archiving are launched on the screen's coroutine scope and write through the repository's
 * dao. The screen never edits its list directly, so a new or archived chore appears or disappears
 * only when that flow emits again. SwitchRow supplies the extra-job toggle.
 */
package com.example.sophiaquest.ui.parent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.data.Task
import com.example.sophiaquest.ui.kid.dollars
import kotlinx.coroutines.launch

/**
 * The active chores, each of which can be archived, and a form that adds one. A chore earns
 * stars; an extra job earns a reward in cents once a grown-up approves it. A blank title adds
 * nothing.
 */
@Composable
fun TaskManagerScreen(
    onNavigate: (NavKey) -> Unit,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // This scope is cancelled when the screen leaves composition, so an insert or archive still in
    // flight at that moment is cancelled with it.
    val scope = rememberCoroutineScope()
    // Until the flow's first value arrives, the list part shows no rows and only the form is
    // visible.
    val tasks by repository.getActiveTasks().collectAsState(initial = emptyList())
    var title by remember { mutableStateOf("") }
    // Whatever is typed here is stored as the chore's iconName without any check.
    var icon by remember { mutableStateOf("⭐") }
    var extraJob by remember { mutableStateOf(false) }
    // Stars for a chore, cents for an extra job.
    var amount by remember { mutableStateOf("1") }
    // Free text with no validation; only a blank entry falls back to "DAILY" when the chore is
    // added.
    var schedule by remember { mutableStateOf("DAILY") }

    // The form fields are the first items of the same lazy list as the chores, so the form scrolls
    // away with the list.
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item { Text("Chores", fontSize = 26.sp, fontWeight = FontWeight.Bold) }
        item { OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true) }
        item { OutlinedTextField(icon, { icon = it }, Modifier.fillMaxWidth(), label = { Text("Icon") }, singleLine = true) }
        // Flipping the switch keeps the typed amount. It only changes the amount field's label and
        // which reward field that number goes into on add.
        item { SwitchRow("Extra job (paid)", extraJob) { extraJob = it } }
        item {
            // The number keyboard does not stop other characters from being typed; the parse on
            // add handles them.
            OutlinedTextField(
                amount, { amount = it }, Modifier.fillMaxWidth(),
                label = { Text(if (extraJob) "Reward in cents" else "Stars") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
            )
        }
        item { OutlinedTextField(schedule, { schedule = it }, Modifier.fillMaxWidth(), label = { Text("Schedule (DAILY, or days like Mon,Wed)") }, singleLine = true) }
        item {
            // isNotBlank also disables the button for a title of only spaces. Anything in the
            // amount field that is not an Int becomes 0: "abc", an empty field, or "99999999999",
            // which overflows. A negative value such as "-3" is kept. For example, "250" with the
            // extra-job switch on gives rewardCents 250 and starReward 0. Only the title is reset
            // after adding, so the icon, amount, switch and schedule carry over to the next chore.
            // The title is cleared straight away and does not wait for the insert.
            Button(enabled = title.isNotBlank(), onClick = {
                val n = amount.toIntOrNull() ?: 0
                val task = Task(
                    title = title.trim(), iconName = icon, isExtraJob = extraJob,
                    starReward = if (extraJob) 0 else n, rewardCents = if (extraJob) n else 0,
                    schedule = schedule.ifBlank { "DAILY" },
                )
                scope.launch { repository.dao.insertTask(task) }
                title = ""
            }) { Text("Add chore") }
        }
        // Rows are keyed by task id, so each card keeps its identity when rows above it are
        // archived.
        items(tasks, key = { it.id }) { task ->
            Card(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${task.iconName}  ${task.title}", Modifier.weight(1f))
                    // An extra job shows its cents through dollars; a chore shows its star count.
                    Text(if (task.isExtraJob) dollars(task.rewardCents) else "${task.starReward} ⭐", fontSize = 12.sp)
                    // The row stays on screen until the active-task flow emits again without it.
                    TextButton(onClick = { scope.launch { repository.dao.archiveTask(task.id) } }) { Text("Archive") }
                }
            }
        }
    }
}

/** A label and a switch; tapping anywhere on the row flips it. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable comes before padding in the modifier chain, so the vertical padding is part of
    // the tap area. The modifier also provides the row's toggle semantics.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the switch to the row's end.
        Text(label, Modifier.weight(1f))
        // With no onCheckedChange, the switch does not handle taps itself. Every tap goes through
        // the row's toggleable, so one tap flips the value exactly once.
        Switch(checked = checked, onCheckedChange = null)
    }
}
