/*
 * Runs one sound-game session that PaActivityViewModel drives. The screen collects its uiState,
 * resets the session once on entry and stops the narrator on exit. Each state draws either the
 * done view or the level at currentLevelIndex: an optional prompt, an activity-specific primitive,
 * a re-hear button and two answer cards. Every action is passed back to the view model together
 * with the screen's composition scope, so any coroutine the view model starts in that scope ends
 * when the screen leaves composition.
 */
package com.example.sophiaquest.ui.kid.literacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.sophiaquest.data.literacy.PaActivityId
import com.example.sophiaquest.theme.LocalCalmMode
import com.example.sophiaquest.theme.NebulaPurple
import com.example.sophiaquest.theme.TextCharcoal
import com.example.sophiaquest.ui.kid.literacy.components.BlendToken
import com.example.sophiaquest.ui.kid.literacy.components.DragToBlendPrimitive
import com.example.sophiaquest.ui.kid.literacy.components.ElkoninBoxesPrimitive

/**
 * The sound game: the active activity's levels one by one, each a spoken prompt and two choice
 * cards, then a done view.
 */
@Composable
fun PaActivityScreen(
    onBack: () -> Unit,
    viewModel: PaActivityViewModel
) {
    val scope = rememberCoroutineScope()
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // LaunchedEffect(Unit) runs once each time the screen enters composition, not on
    // recomposition, so every visit starts from a reset session.
    LaunchedEffect(Unit) { viewModel.reset(scope) }
    DisposableEffect(Unit) { onDispose { viewModel.stopNarrator() } }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically)
    ) {
        // return@Column ends the Column's content early, so nothing below the done view is drawn.
        if (state.isComplete) {
            Text("🎉", fontSize = 80.sp)
            Text("You did it!", color = NebulaPurple, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Button(onClick = onBack, content = goBackLabel)
            return@Column
        }
        // getOrNull turns an index past the end, or an empty level list, into null, and the column
        // is then left empty instead of throwing.
        val level = state.levels.getOrNull(state.currentLevelIndex) ?: return@Column

        // Audio-only levels hide the emoji and the word, which leaves the spoken prompt and the
        // re-hear button as the only cues.
        if (!level.isAudioOnly) {
            Text(level.promptEmoji, fontSize = 80.sp)
            Text(level.promptWord, color = TextCharcoal, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        }
        // Fresh primitive state for every level
        key(state.currentLevelIndex) {
            // Activity ids other than these two draw no primitive, only the prompt, the re-hear
            // button and the cards.
            when (state.activityId) {
                // The word is split on hyphens and each piece is paired with its index as the
                // token id; for example, "c-a-t" gives ("0","c"), ("1","a"), ("2","t"). The
                // callbacks are empty, so blending progress is not reported to the view model
                // here.
                PaActivityId.BLENDING -> DragToBlendPrimitive(
                    tokens = level.promptWord.split('-').mapIndexed { i, sound -> BlendToken("$i", sound) },
                    calmMode = LocalCalmMode.current,
                    onNearMiss = {},
                    onProgressiveBlend = {},
                    onFullyBlended = {},
                    renderGroup = soundTileRow
                )
                // Draws one box per character of promptWord, so "cat" gets 3 boxes; whatever
                // onBoxFilled reports is passed with the word to playPhonemeSound.
                PaActivityId.SEGMENTING_ELKONIN -> ElkoninBoxesPrimitive(
                    boxCount = level.promptWord.length,
                    onBoxFilled = { viewModel.playPhonemeSound(level.promptWord, it, scope) },
                    onAllFilled = {}
                )
                else -> {}
            }
        }
        // Asks the view model to speak the prompt again, in the screen's scope.
        IconButton(onClick = { viewModel.rehearPrompt(scope) }, modifier = Modifier.height(64.dp), content = rehearIcon)

        // Each triple holds the correctness flag that selectOption receives, the emoji and the
        // text for one card.
        val correct = Triple(true, level.correctEmoji, level.correctTarget)
        val distractor = Triple(false, level.distractorEmoji, level.distractorWord)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // When isLeftTarget is true the correct card comes first and sits on the left; when it
            // is false the distractor comes first.
            for ((isCorrect, emoji, word) in if (level.isLeftTarget) listOf(correct, distractor) else listOf(distractor, correct)) {
                // Cards take taps only while isWaitingForInput is true, so a selection reaches the
                // view model only when the state says it is waiting for one; weight(1f) gives both
                // cards an equal share of the row.
                Card(
                    onClick = { viewModel.selectOption(isCorrect, scope) },
                    enabled = state.isWaitingForInput,
                    modifier = Modifier.weight(1f).height(160.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(emoji, fontSize = 48.sp)
                        Text(word, color = TextCharcoal, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
