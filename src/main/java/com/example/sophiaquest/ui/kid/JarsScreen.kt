package com.example.sophiaquest.ui.kid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.KidJars
import com.example.sophiaquest.data.Cents
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.ui.components.KidBottomNavigation
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.catch

/**
 * The map's order is the order of the cards. The keys are the jar types stored in the ledger.
 */
private val JAR_LABELS = mapOf("SAVE" to "🐷 Save", "SPEND" to "🛍️ Spend", "GIVE" to "💝 Give")

/**
 * The save, spend and give jars: their balances, the save goal, spending or giving from the chosen
 * jar, counting it, and the history newest first.
 */
@Composable
fun JarsScreen(
    onNavigate: (NavKey) -> Unit,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // The factory runs only when no JarsViewModel exists yet for this owner, so later repository
    // values are not used.
    val viewModel: JarsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { JarsViewModel(repository) }
        }
    )
    val entries by viewModel.allLedgerEntries.collectAsState(initial = emptyList())
    // A negative balance ends its jar's flow: that jar shows as empty, and each change to the
    // ledger (such as counting the jar) reads the balances again.
    val save by remember(entries) { viewModel.saveBalance.catch { emit(Cents(0)) } }.collectAsState(initial = Cents(0))
    val spend by remember(entries) { viewModel.spendBalance.catch { emit(Cents(0)) } }.collectAsState(initial = Cents(0))
    val give by remember(entries) { viewModel.giveBalance.catch { emit(Cents(0)) } }.collectAsState(initial = Cents(0))
    // While this is null, the goal row is left out.
    val goal by viewModel.activeGoal.collectAsState(initial = null)
    val dragonEnabled by repository.isDragonLayerEnabled().collectAsState(initial = false)
    val spaceEnabled by repository.isModuleEnabled("space").collectAsState(initial = false)
    val context = LocalContext.current
    val soundVolume = rememberSoundVolume(repository)

    val tts = rememberKidTts()
    DisposableEffect(Unit) {
        JarsScreenTtsDisposer(tts)
    }
    // Every phrase on this screen goes through speak() at the chosen sound volume.
    val say: (String) -> Unit = { text -> speak(context, soundVolume, tts.value, text) }

    // The screen opens on the spend jar.
    var selectedJar by remember { mutableStateOf("SPEND") }
    var showSpend by remember { mutableStateOf(false) }
    var showCount by remember { mutableStateOf(false) }
    var showGoal by remember { mutableStateOf(false) }
    val balances = mapOf("SAVE" to save.value, "SPEND" to spend.value, "GIVE" to give.value)
    val giving = selectedJar == "GIVE"

    Scaffold(
        modifier = modifier.fillMaxSize(),
        bottomBar = {
            KidBottomNavigation(
                currentScreen = KidJars,
                dragonEnabled = dragonEnabled,
                moneyEnabled = true,
                spaceEnabled = spaceEnabled,
                onNavigate = onNavigate,
                speak = say
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A tap selects the jar and speaks its balance.
                    JAR_LABELS.forEach { (jar, label) ->
                        Card(
                            onClick = { selectedJar = jar; say("$label jar has ${dollars(balances.getValue(jar))}") },
                            modifier = Modifier.weight(1f),
                            colors = CardDefaults.cardColors(
                                containerColor = if (jar == selectedJar) MaterialTheme.colorScheme.primaryContainer
                                else MaterialTheme.colorScheme.surfaceVariant
                            )
                        ) {
                            Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(label)
                                Text(dollars(balances.getValue(jar)), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
            goal?.let { g ->
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("🎯 ${g.name}: ${dollars(save.value)} of ${dollars(g.targetCents)}")
                        // For example, 250 of a 1000-cent target shows 0.25. A target of zero or
                        // less shows as full.
                        LinearProgressIndicator(
                            progress = { if (g.targetCents > 0) (save.value.toFloat() / g.targetCents).coerceIn(0f, 1f) else 1f },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { showSpend = true }) { Text(if (giving) "Give money" else "Spend money") }
                    OutlinedButton(onClick = { showCount = true }) { Text("Count my jar") }
                    OutlinedButton(onClick = { showGoal = true }) { Text("🎯") }
                }
            }
            // Keys must be unique, because LazyColumn throws on duplicate keys. Rows keep the
            // order in which the flow gives them.
            items(entries, key = { it.id }) { entry ->
                Text("${JAR_LABELS[entry.jarType] ?: entry.jarType} ${dollars(entry.amountCents)} · ${entry.note ?: entry.transactionType}")
            }
        }
    }

    // The amount is capped at the chosen jar's balance. Giving is recorded with type "GIVE", and
    // all else with "SPEND".
    if (showSpend) {
        SpendDialog(
            title = "${if (giving) "Give" else "Spend"} from ${JAR_LABELS.getValue(selectedJar)}",
            balanceCents = balances.getValue(selectedJar),
            onDismiss = { showSpend = false },
            onConfirm = { cents, note ->
                viewModel.recordSpend(selectedJar, cents, note, if (giving) "GIVE" else "SPEND")
                showSpend = false
            }
        )
    }
    // The goal reuses the amount dialog. A cap of Int.MAX_VALUE lets any positive amount through,
    // and "What for?" becomes the goal's name.
    if (showGoal) {
        SpendDialog(
            title = "🎯 A goal to save for",
            balanceCents = Int.MAX_VALUE,
            onDismiss = { showGoal = false },
            onConfirm = { cents, name ->
                viewModel.setSaveGoal(name, cents)
                showGoal = false
            }
        )
    }
    // Done replaces the jar's balance with the counted amount.
    if (showCount) {
        ReconciliationGameDialog(
            jarName = JAR_LABELS.getValue(selectedJar),
            soundVolume = soundVolume,
            onDismiss = { showCount = false },
            onCounted = { cents ->
                viewModel.reconcileJar(selectedJar, cents)
                showCount = false
            }
        )
    }
}

/** An amount in dollars, taken out of the jar or to save up for a goal, and what it is for. */
@Composable
private fun SpendDialog(title: String, balanceCents: Int, onDismiss: () -> Unit, onConfirm: (Int, String) -> Unit) {
    // This state is lost when the dialog closes, because the dialog leaves the composition, so
    // each opening starts empty.
    var amount by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = amount, onValueChange = { amount = it }, singleLine = true,
                    label = { Text("How much? ($)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
                OutlinedTextField(value = note, onValueChange = { note = it }, singleLine = true, label = { Text("What for?") })
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = {
                val cents = amount.toDoubleOrNull()?.let { (it * 100).roundToInt() }
                // A jar never goes below zero: a negative sum ends its balance flow.
                when {
                    // For example, "1.5" gives 150 cents. Text that is not a number, or an amount
                    // of zero or less, is refused.
                    cents == null || cents <= 0 -> error = "Type an amount, like 1.50"
                    // The cap is inclusive, so the whole balance can be taken and the jar left at
                    // exactly zero.
                    cents > balanceCents -> error = "There is only ${dollars(balanceCents)} in this jar"
                    else -> onConfirm(cents, note)
                }
            }) { Text("OK") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/**
 * "Count my jar": a tap on a coin or bill for each one in the jar adds it up aloud, and Done sets
 * the jar to the counted amount.
 */
@Composable
fun ReconciliationGameDialog(jarName: String, soundVolume: Float, onDismiss: () -> Unit, onCounted: (Int) -> Unit) {
    val context = LocalContext.current
    val tts = rememberKidTts()
    DisposableEffect(Unit) {
        ReconciliationGameDialogTtsDisposer(tts)
    }
    // Counted in cents, starting from zero each time the dialog opens. Each tap speaks the new
    // total.
    var counted by remember { mutableIntStateOf(0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Count my $jarName jar") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Tap a coin for each one in your jar.")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Values are in cents: a penny, a nickel, a dime, a quarter and a dollar.
                    listOf(1 to "1¢", 5 to "5¢", 10 to "10¢", 25 to "25¢", 100 to "$1").forEach { (cents, label) ->
                        OutlinedButton(onClick = {
                            counted += cents
                            speak(context, soundVolume, tts.value, dollars(counted))
                        }) { Text(label) }
                    }
                }
                Text("You counted ${dollars(counted)}", fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = { Button(onClick = { onCounted(counted) }) { Text("Done") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}

/** Cents as dollars, e.g. 250 as "$2.50" and -75 as "-$0.75". */
internal fun dollars(cents: Int): String =
    String.format(Locale.US, "%s$%d.%02d", if (cents < 0) "-" else "", abs(cents) / 100, abs(cents) % 100)
