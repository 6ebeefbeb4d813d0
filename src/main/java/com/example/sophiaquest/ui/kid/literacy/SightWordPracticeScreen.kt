/*
 * Runs a sight-word lesson in which each word walks through a sequence of beats, with narration,
 * sound effects and on-screen tiles tied to the beat. A view model owns the session state: current
 * word, beat, word index, highlighted grapheme, completion flag and target count. The screen
 * collects that state and renders from it, while a LaunchedEffect keyed on word and beat plays
 * each beat's script and then calls advanceBeat. BLEND_SWIPE is the one beat that does not advance
 * itself: the child must finish the drag gesture and then press Next. Review words skip the
 * sound-out scripts and get a Help button that re-queues the word.
 */
package com.example.sophiaquest.ui.kid.literacy

import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.data.literacy.GraphemeEntity
import com.example.sophiaquest.data.literacy.GraphemeType
import com.example.sophiaquest.theme.LocalCalmMode
import com.example.sophiaquest.theme.NebulaPurple
import com.example.sophiaquest.theme.RocketCoral
import com.example.sophiaquest.theme.DragonGreen
import com.example.sophiaquest.theme.SkyBlue
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.ui.components.ConfettiOverlay
import com.example.sophiaquest.ui.kid.literacy.components.BlendToken
import com.example.sophiaquest.ui.kid.literacy.components.DragToBlendPrimitive
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SightWordPracticeScreen(
    onBack: () -> Unit,
    narrator: Narrator
) {
    val context = LocalContext.current
    // Remembered so the database lookup runs once per composition lifetime instead of on every
    // recomposition.
    val db = remember { SophiaQuestDatabase.getDatabase(context) }
    // The view model is stored in the owner from rememberScreenViewModelStoreOwner, so it lives as
    // long as that owner rather than the activity; the factory is only invoked when that owner has
    // no instance yet.
    val viewModel: SightWordPracticeViewModel = viewModel(
        viewModelStoreOwner = rememberScreenViewModelStoreOwner(),
        factory = object : ViewModelProvider.Factory {
            // The factory only ever builds SightWordPracticeViewModel, so the cast to T holds for
            // the one class this call requests.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                SightWordPracticeViewModel(db.literacyDao()) as T
        }
    )

    val currentWordIndex by viewModel.currentWordIndex.collectAsStateWithLifecycle()
    val currentWord by viewModel.currentWord.collectAsStateWithLifecycle()
    val currentBeat by viewModel.currentBeat.collectAsStateWithLifecycle()
    val activeGraphemeIndex by viewModel.activeGraphemeIndex.collectAsStateWithLifecycle()
    val isSessionComplete by viewModel.isSessionComplete.collectAsStateWithLifecycle()
    val targetCount by viewModel.sessionTargetCount.collectAsStateWithLifecycle()

    val isCalmMode = LocalCalmMode.current

    // Scope for playback started from click callbacks
    val coroutineScope = rememberCoroutineScope()

    // Tracks whether the current word's BLEND_SWIPE beat has been completed.
    var hasCompletedBlend by remember { mutableStateOf(false) }

    // Keyed to System.currentTimeMillis() so each word-complete event creates a unique
    // confetti emitter.
    var confettiKey by remember { mutableStateOf<Long?>(null) }

    // Fire confetti whenever the word index advances past zero (i.e. a word was just completed)
    LaunchedEffect(currentWordIndex) {
        // Index 0 means no word has been finished yet, so the first composition shows no confetti;
        // each later increment gets a fresh timestamp key, which lets ConfettiOverlay tell
        // repeated completions apart.
        if (currentWordIndex > 0) {
            confettiKey = System.currentTimeMillis()
            SoundSynth.playChime()
        }
    }

    // Reset the blend state whenever a word enters BLEND_SWIPE
    LaunchedEffect(currentWord, currentBeat) {
        // The flag is plain remembered state, not owned by the view model, so it has to be cleared
        // here each time a new word reaches BLEND_SWIPE or the finished-blend UI from the previous
        // word would carry over.
        if (currentBeat == MeetTheWordBeat.BLEND_SWIPE) {
            hasCompletedBlend = false
        }
    }

    // Narrator narration and animation timing keyed to (currentWord, currentBeat).
    LaunchedEffect(currentWord, currentBeat) {
        // When the key changes, Compose cancels this coroutine and starts a new one, so a pending
        // delay or loop below stops as soon as the beat or word moves on, for example when Skip to
        // Play is pressed mid-script.
        val wordData = currentWord ?: return@LaunchedEffect
        
        // Read once per run; review words skip the SOUND_OUT and HEART_REVEAL scripts but still
        // pass through those beats, because advanceBeat is called outside the isReview checks.
        val isReview = viewModel.isCurrentWordReview()

        when (currentBeat) {
            MeetTheWordBeat.CONTEXT -> {
                // Wait 500ms then speak the meaning context
                delay(500)
                narrator.speakText(wordData.sightWord.meaningContext)
                // Total dwell on CONTEXT is about 3.5 seconds plus however long speakText takes to
                // return before advancing.
                delay(3_000) // Pause before auto-advancing
                viewModel.advanceBeat()
            }
            MeetTheWordBeat.SOUND_OUT -> {
                if (!isReview) {
                    delay(1_000)
                    // Walk the graphemes in order, with a spoken cue for heart and silent parts
                    val graphemes = wordData.graphemes.sortedBy { it.orderIndex }
                    // The loop sends the position in the sorted list to setActiveGrapheme, while
                    // the tile row compares activeGraphemeIndex with each grapheme's orderIndex,
                    // so highlights line up when orderIndex values run 0, 1, 2 and so on.
                    for ((index, g) in graphemes.withIndex()) {
                        // Move glow to this grapheme
                        viewModel.setActiveGrapheme(index)

                        when (g.graphemeType) {
                            GraphemeType.HEART -> {
                                SoundSynth.playPop()
                                narrator.speakText("This part, we just know by heart!")
                                delay(2200)
                                // Heart parts with an empty phonemeSound get only the spoken cue,
                                // so their step lasts 2.2 seconds instead of 3.4.
                                if (g.phonemeSound.isNotEmpty()) {
                                    speakPhonemeSuspend(context, narrator, g.phonemeSound, g.text, false)
                                    delay(1200)
                                }
                            }
                            GraphemeType.SILENT -> {
                                SoundSynth.playPop()
                                narrator.speakText("This one's sneaky — it's silent, it makes no sound at all.")
                                delay(3200)
                            }
                            else -> {
                                SoundSynth.playChime()
                                if (g.phonemeSound.isNotEmpty()) {
                                    speakPhonemeSuspend(context, narrator, g.phonemeSound, g.text, true)
                                    delay(1800)
                                }
                            }
                        }
                    }
                }
                viewModel.advanceBeat()
            }
            MeetTheWordBeat.HEART_REVEAL -> {
                if (!isReview) {
                    delay(500)
                    // Sound out each grapheme; silent or soundless ones only get a short pause
                    val graphemes = wordData.graphemes.sortedBy { it.orderIndex }
                    for ((index, g) in graphemes.withIndex()) {
                        // Move the glow pulse to this grapheme before speaking it
                        viewModel.setActiveGrapheme(index)

                        // A grapheme is voiced only if it is not SILENT and has a sound; for a
                        // three-grapheme word with one silent part the loop waits 900 + 900 + 400
                        // ms plus speech time.
                        if (g.graphemeType != GraphemeType.SILENT && g.phonemeSound.isNotEmpty()) {
                            speakPhonemeSuspend(context, narrator, g.phonemeSound, g.text, false)
                            delay(900)
                        } else {
                            delay(400)
                        }
                    }

                    // Clear the highlight once sound-out is done
                    viewModel.setActiveGrapheme(-1)
                    delay(300)
                    SoundSynth.playFanfare()
                    narrator.speakText(wordData.sightWord.wordId)
                    delay(1_500)
                }
                viewModel.advanceBeat()
            }
            // Stopping the narrator first cuts off any speech left over from the previous beat so
            // the instruction starts at once.
            MeetTheWordBeat.BLEND_SWIPE -> {
                // No auto-advance here; the child has to finish the blend gesture.
                narrator.stop()
                // Instruction narration:
                if (isReview) {
                    narrator.speakText("Can you blend the word: ${wordData.sightWord.wordId}?")
                } else {
                    narrator.speakText("Now push the sounds together!")
                }
            }
            MeetTheWordBeat.MEANING_CHECK -> {
                SoundSynth.playChime()
                narrator.speakText(wordData.sightWord.meaningContext)
                delay(2_500) // Let the meaning play before auto-advancing
                viewModel.advanceBeat()
            }
            // No script runs for these beats; session completion is shown by the isSessionComplete
            // branch below, not by this effect.
            MeetTheWordBeat.DONE,
            MeetTheWordBeat.LOADING -> { /* terminal / no-op */ }
        }
    }

    // Replays the whole word
    fun hearItAgain(wordId: String) {
        narrator.stop()
        SoundSynth.playPop()
        narrator.speakText(wordId)
    }

    // Plays a single tapped grapheme, with a spoken cue for silent and heart parts
    fun speakGrapheme(context: Context, coroutineScope: CoroutineScope, g: GraphemeEntity) {
        SoundSynth.playPop()
        when (g.graphemeType) {
            // Silent parts give only a spoken cue and no phoneme, matching how the HEART_REVEAL
            // script skips them.
            GraphemeType.SILENT -> narrator.speakText("This one's silent!")
            GraphemeType.HEART -> {
                narrator.speakText("This part, we just know by heart!")
                speakPhoneme(context, narrator, coroutineScope, g.phonemeSound, g.text, false)
            }
            else -> speakPhoneme(context, narrator, coroutineScope, g.phonemeSound, g.text, true)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF0F4F8)),
        contentAlignment = Alignment.TopStart
    ) {
        // The completion view replaces the whole lesson layout, so the back arrow and progress
        // dots are not shown once the session ends.
        if (isSessionComplete) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(text = "🏆🎉🌟", fontSize = 80.sp)
                Spacer(modifier = Modifier.height(24.dp))
                Text(
                    text = "All done!",
                    color = NebulaPurple,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "Wonderful reading today. See you tomorrow!",
                    color = Color.Gray,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(48.dp))
                Button(
                    onClick = {
                        SoundSynth.playPop()
                        onBack()
                    },
                    modifier = Modifier.height(64.dp).width(200.dp),
                    shape = RoundedCornerShape(20.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SkyBlue)
                ) {
                    Text(text = "Back", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else if (currentWord != null) {
            // The else-if already ruled out null, but currentWord is a delegated property, which
            // Kotlin cannot smart-cast, so the non-null assertion is needed.
            val wordData = currentWord!!
            val graphemes = wordData.graphemes.sortedBy { it.orderIndex }
            val isReview = viewModel.isCurrentWordReview()
            // These three beats run scripted narration, which is why they offer Skip to Play
            // instead of Next.
            val isInstructionalBeat = currentBeat == MeetTheWordBeat.CONTEXT || 
                                             currentBeat == MeetTheWordBeat.SOUND_OUT || 
                                             currentBeat == MeetTheWordBeat.HEART_REVEAL

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // 1. Top bar with back button and progress dots
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    IconButton(onClick = {
                        SoundSynth.playPop()
                        onBack()
                    }) {
                        Text("←")
                    }
                    
                    // Gold dots row for words
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // maxOf keeps at least one dot while targetCount is still 0; with
                        // targetCount 5 and currentWordIndex 2, dots 0 and 1 are gold and starred
                        // and dots 2 to 4 stay grey.
                        for (i in 0 until maxOf(targetCount, 1)) {
                            val isActive = i < currentWordIndex
                            Box(
                                modifier = Modifier
                                    .size(22.dp)
                                    .background(
                                        if (isActive) StarGold else Color.LightGray,
                                        CircleShape
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                if (isActive) Text("⭐", fontSize = 14.sp)
                            }
                        }
                    }
                    // Trailing spacer on the right of the top bar opposite the back button.
                    Spacer(modifier = Modifier.width(8.dp))
                }

                // 2. Beat content: meaning card, blend gesture or grapheme tiles
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    // Review words show the meaning card during BLEND_SWIPE as a prompt, since
                    // their CONTEXT narration is the only teaching they get before blending.
                    val showMeaning = currentBeat == MeetTheWordBeat.CONTEXT ||
                                      currentBeat == MeetTheWordBeat.MEANING_CHECK ||
                                      (isReview && currentBeat == MeetTheWordBeat.BLEND_SWIPE)

                    // Fixed 170 dp height keeps the tile area below from shifting when the meaning
                    // card appears or disappears between beats.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(170.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        if (showMeaning) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(text = "🐉", fontSize = 80.sp)
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    text = wordData.sightWord.meaningContext,
                                    color = NebulaPurple,
                                    fontSize = 24.sp,
                                    fontWeight = FontWeight.Bold,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(24.dp))

                    // The drag gesture is shown only until onFullyBlended sets hasCompletedBlend;
                    // after that the same beat shows the tappable tile row and the Next button.
                    if (currentBeat == MeetTheWordBeat.BLEND_SWIPE && !hasCompletedBlend) {
                        // Token ids come from graphemeId, so tokens stay distinct even when two
                        // graphemes have the same text.
                        val tokens = graphemes.map { BlendToken(it.graphemeId.toString(), it) }
                        DragToBlendPrimitive(
                            tokens,
                            isCalmMode,
                            onNearMiss = { narrator.speakText("Push them together!") },
                            onProgressiveBlend = { SoundSynth.playPop() },
                            onFullyBlended = {
                                SoundSynth.playFanfare()
                                narrator.speakText(wordData.sightWord.wordId)
                                hasCompletedBlend = true
                            }
                        ) { group, _, _ ->
                            Text(text = group.joinToString("") { it.data.text }, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "Push the sounds together! 🧲",
                            color = NebulaPurple,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    } else if (currentBeat == MeetTheWordBeat.BLEND_SWIPE && hasCompletedBlend) {
                        // Blended word: every tile revealed and tappable
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            graphemes.forEach { g ->
                                val isHeart = g.graphemeType == GraphemeType.HEART
                                // All tiles are shown revealed and unhighlighted here, with hearts
                                // marked by type alone and not by beat.
                                GraphemeBlock(g, false, true, isHeart) {
                                    speakGrapheme(context, coroutineScope, g)
                                }
                            }
                        }
                    } else {
                        // Tiles reveal as sound-out reaches them
                        Row(
                            modifier = Modifier.padding(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            graphemes.forEach { grapheme ->
                                val isRevealed = currentBeat >= MeetTheWordBeat.HEART_REVEAL ||
                                    (currentBeat == MeetTheWordBeat.SOUND_OUT && activeGraphemeIndex >= grapheme.orderIndex)
                                val isActive = currentBeat == MeetTheWordBeat.SOUND_OUT &&
                                    activeGraphemeIndex == grapheme.orderIndex
                                // Heart markers stay hidden during SOUND_OUT, where the spoken cue
                                // introduces them, and appear from HEART_REVEAL onward.
                                val showHeart = currentBeat >= MeetTheWordBeat.HEART_REVEAL &&
                                    grapheme.graphemeType == GraphemeType.HEART
                                GraphemeBlock(grapheme, isActive, isRevealed, showHeart) {
                                    speakGrapheme(context, coroutineScope, grapheme)
                                }
                            }
                        }
                    }
                }

                // 3. Action buttons
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    if (isInstructionalBeat) {
                        PracticeButton("Skip to Play ⏭️", RocketCoral) {
                            SoundSynth.playPop()
                            // Changing the beat restarts the narration effect, which cancels any
                            // script still in progress for the skipped beats.
                            viewModel.skipToBlendSwipe()
                        }
                    } else if (currentBeat == MeetTheWordBeat.BLEND_SWIPE && hasCompletedBlend) {
                        // advanceBeat moves the word on from BLEND_SWIPE; the next beat's script
                        // then takes over from the effect above.
                        PracticeButton("Next ➡️", DragonGreen) {
                            SoundSynth.playPop()
                            viewModel.advanceBeat()
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Available on every beat, including during scripted narration, which it
                        // interrupts through hearItAgain.
                        OutlinedButton(
                            onClick = {
                                hearItAgain(wordData.sightWord.wordId)
                            },
                            modifier = Modifier.height(48.dp),
                            shape = RoundedCornerShape(16.dp)
                        ) {
                            Text("Hear it again")
                        }

                        // Review words get a help button while the blend is pending
                        if (isReview && currentBeat == MeetTheWordBeat.BLEND_SWIPE && !hasCompletedBlend) {
                            // Shown only while a review word's blend is still pending, so it
                            // cannot re-queue a word the child already blended.
                            OutlinedButton(
                                onClick = {
                                    SoundSynth.playPop()
                                    viewModel.triggerHelp()
                                    coroutineScope.launch {
                                        narrator.speakText("Say the word again!")
                                    }
                                    viewModel.reQueueCurrentWord()
                                },
                                modifier = Modifier.height(48.dp),
                                shape = RoundedCornerShape(16.dp)
                            ) {
                                Text("Help")
                            }
                        }
                    }
                }
            }
        }

        // Placed last in the Box so it draws above the lesson and completion content; it is also
        // given the calm-mode flag.
        ConfettiOverlay(confettiKey, isCalmMode)
    }
}

/**
 * Shared style for the full-width action buttons, with a 200 dp minimum width so short labels such
 * as Next keep the same size as Skip to Play.
 */
@Composable
private fun PracticeButton(
    label: String,
    color: Color,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .height(64.dp)
            .widthIn(min = 200.dp),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        Text(text = label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
