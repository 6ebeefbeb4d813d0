/*
 * Drives the scripted lesson that introduces one sight word. The lesson is broken into pieces
 * called graphemes, each spoken in turn, then blended, then tapped to hear. A view model holds the
 * word data, the current beat and the highlighted grapheme position. One effect keyed on the beat
 * runs that beat's timed narration and moves to the next beat. The layout shows the matching view
 * for each beat: auto-play blocks, the drag-to-blend primitive, or tappable blocks with big action
 * buttons. The beats that wait on the child resume through those buttons or the blend callback.
 * When the lesson finishes, a review is submitted, confetti plays and the screen closes.
 */
package com.example.sophiaquest.ui.kid.literacy

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.data.literacy.GraphemeEntity
import com.example.sophiaquest.data.literacy.GraphemeType
import com.example.sophiaquest.theme.DragonGreen
import com.example.sophiaquest.theme.LocalCalmMode
import com.example.sophiaquest.theme.NebulaPurple
import com.example.sophiaquest.theme.RocketCoral
import com.example.sophiaquest.ui.components.ConfettiOverlay
import com.example.sophiaquest.ui.kid.literacy.components.BlendToken
import com.example.sophiaquest.ui.kid.literacy.components.DragToBlendPrimitive
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * MeetTheWordScreen
 *
 * The visual face of the Meet-the-Word ritual. Renders dynamically
 * split grapheme blocks from SightWordEntity + GraphemeEntity rows.
 *
 * Beat progression (CONTEXT -> SOUND_OUT -> HEART_REVEAL -> BLEND_SWIPE ->
 * MEANING_CHECK -> DONE) is driven by timed narration, the action buttons
 * and the primitive's onBlended event.
 */
@Composable
fun MeetTheWordScreen(
    wordId: String,
    onBack: () -> Unit,
    narrator: Narrator
) {
    val context = LocalContext.current
    // The database handle is remembered so that recomposition does not call getDatabase again.
    val db = remember { SophiaQuestDatabase.getDatabase(context) }

    // The view model lives in the store returned by rememberScreenViewModelStoreOwner. The factory
    // ignores modelClass and always builds MeetTheWordViewModel for this wordId, hence the
    // unchecked cast.
    val viewModel: MeetTheWordViewModel = viewModel(
        viewModelStoreOwner = rememberScreenViewModelStoreOwner(),
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return MeetTheWordViewModel(db.literacyDao(), wordId) as T
            }
        }
    )

    val wordData by viewModel.wordState.collectAsStateWithLifecycle()
    val currentBeat by viewModel.currentBeat.collectAsStateWithLifecycle()
    val activeGraphemeIndex by viewModel.activeGraphemeIndex.collectAsStateWithLifecycle()
    val calmMode = LocalCalmMode.current
    val scope = rememberCoroutineScope()

    // Until the view model publishes word data, only a spinner is shown. The early return keeps
    // every later wordData!! from running on null.
    if (wordData == null) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = NebulaPurple)
        }
        return
    }

    // Blocks are laid out and narrated in orderIndex order, whatever order the rows arrive in.
    val graphemes = wordData!!.graphemes.sortedBy { it.orderIndex }
    // hasCompletedBlend switches the BLEND_SWIPE view from dragging to tapping. awaitingTry shows
    // the "Now you try!" button. confettiKey stays null until DONE.
    var hasCompletedBlend by remember { mutableStateOf(false) }
    var awaitingTry by remember { mutableStateOf(false) }
    var confettiKey by remember { mutableStateOf<Long?>(null) }

    // Every beat change clears awaitingTry, so the prompt never carries into the next beat.
    // Entering BLEND_SWIPE also clears hasCompletedBlend, so dragging starts fresh each time that
    // beat is reached.
    LaunchedEffect(currentBeat) {
        if (currentBeat == MeetTheWordBeat.BLEND_SWIPE) hasCompletedBlend = false
        awaitingTry = false
    }

    // Because the effect is keyed on currentBeat, a beat change (for example from Skip) cancels
    // the running script at its next delay. The new beat's script then starts.
    LaunchedEffect(currentBeat) {
        when (currentBeat) {
            // CONTEXT waits half a second, reads the meaning context, pauses 2 s and then advances
            // on its own.
            MeetTheWordBeat.CONTEXT -> {
                delay(500)
                narrator.speakText(wordData!!.sightWord.meaningContext)
                delay(2000)
                viewModel.advanceBeat()
            }
            MeetTheWordBeat.SOUND_OUT -> {
                delay(1000)
                // Each pass sets the highlighted position to the list index i. The row below
                // compares that value with g.orderIndex, so the two line up when orderIndex counts
                // from 0 without gaps.
                for ((i, g) in graphemes.withIndex()) {
                    viewModel.setActiveGrapheme(i)
                    when (g.graphemeType) {
                        // A HEART piece gets the "by heart" line and a 2.2 s pause, then its sound
                        // in short form if it has one.
                        GraphemeType.HEART -> {
                            SoundSynth.playPop()
                            narrator.speakText("This part, we just know by heart!")
                            delay(2200)
                            if (g.phonemeSound.isNotEmpty()) {
                                speakPhonemeSuspend(context, narrator, g.phonemeSound, g.text, isDetailed = false)
                                delay(1200)
                            }
                        }
                        // A SILENT piece gets only the explanation and a 3.2 s pause, with no
                        // phoneme.
                        GraphemeType.SILENT -> {
                            SoundSynth.playPop()
                            narrator.speakText("This one's sneaky — it's silent, it makes no sound at all.")
                            delay(3200)
                        }
                        else -> {
                            SoundSynth.playChime()
                            // Any other type plays its detailed phoneme. If phonemeSound is empty,
                            // the loop moves straight on with no pause.
                            if (g.phonemeSound.isNotEmpty()) {
                                speakPhonemeSuspend(context, narrator, g.phonemeSound, g.text, isDetailed = true)
                                delay(1800)
                            }
                        }
                    }
                }
                viewModel.advanceBeat()
            }
            // HEART_REVEAL replays every non-silent piece that has a sound in short form, with 900
            // ms gaps. Silent or soundless pieces get a 400 ms gap instead.
            MeetTheWordBeat.HEART_REVEAL -> {
                delay(500)
                for ((i, g) in graphemes.withIndex()) {
                    viewModel.setActiveGrapheme(i)
                    if (g.graphemeType != GraphemeType.SILENT && g.phonemeSound.isNotEmpty()) {
                        speakPhonemeSuspend(context, narrator, g.phonemeSound, g.text, isDetailed = false)
                        delay(900)
                    } else {
                        delay(400)
                    }
                }
                // Setting -1 clears the highlight and, during SOUND_OUT, would count as nothing
                // revealed. Here every block is already revealed by the beat comparison.
                viewModel.setActiveGrapheme(-1)
                delay(300)
                // Celebrate the full word, then PAUSE for "Now you try!"
                SoundSynth.playFanfare()
                narrator.speakText(wordData!!.sightWord.wordId)
                delay(1200)
                // This beat never advances itself; it waits for the "Now you try!" button.
                awaitingTry = true
            }
            MeetTheWordBeat.BLEND_SWIPE -> {
                // Prime the interaction — drag the blocks together to build the word
                narrator.stop()
                narrator.speakText("Now push the sounds together!")
            }
            // MEANING_CHECK repeats the meaning context, then advances to DONE after 2 s.
            MeetTheWordBeat.MEANING_CHECK -> {
                SoundSynth.playChime()
                narrator.speakText(wordData!!.sightWord.meaningContext)
                delay(2000)
                viewModel.advanceBeat()
            }
            MeetTheWordBeat.DONE -> {
                // A fresh timestamp gives ConfettiOverlay a new trigger value. The review is
                // submitted with the fixed value 4, and the screen closes 1.8 s later.
                confettiKey = System.currentTimeMillis()
                viewModel.submitReview(4)
                delay(1800)
                onBack()
            }
            MeetTheWordBeat.LOADING -> {}
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF0F4F8)),
        contentAlignment = Alignment.TopStart
    ) {
        IconButton(onClick = onBack, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp)) {
            Text("✖️", fontSize = 24.sp)
        }
        
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Show dragon and meaning during the context, meaning-check and done beats
            if (currentBeat == MeetTheWordBeat.CONTEXT || currentBeat == MeetTheWordBeat.MEANING_CHECK || currentBeat == MeetTheWordBeat.DONE) {
                Text("🐉", fontSize = 100.sp)
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = wordData!!.sightWord.meaningContext,
                    color = NebulaPurple,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            } else {
                Spacer(modifier = Modifier.height(120.dp))
            }

            Spacer(modifier = Modifier.height(40.dp))

            // During BLEND_SWIPE, the primitive is shown until onFullyBlended sets
            // hasCompletedBlend. The tappable row and the Next button then replace it.
            if (currentBeat == MeetTheWordBeat.BLEND_SWIPE && !hasCompletedBlend) {
                // Active blending mode — drag the blocks together
                val tokens = graphemes.map { g -> BlendToken(id = g.graphemeId.toString(), data = g) }
                DragToBlendPrimitive(
                    tokens = tokens,
                    calmMode = calmMode,
                    onNearMiss = {
                        narrator.speakText("Push them together!")
                    },
                    onProgressiveBlend = { _ ->
                        SoundSynth.playPop()
                    },
                    onFullyBlended = {
                        SoundSynth.playFanfare()
                        narrator.speakText(wordData!!.sightWord.wordId)
                        hasCompletedBlend = true
                    },
                    renderGroup = graphemeGroupRow
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text("Push the sounds together! 🧲", fontSize = 16.sp, color = NebulaPurple, fontWeight = FontWeight.Bold)
            } else if (currentBeat == MeetTheWordBeat.BLEND_SWIPE && hasCompletedBlend) {
                // Post-blend: revealed blocks that can be tapped to hear each sound
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    for (g in graphemes) {
                        val isHeart = g.graphemeType == GraphemeType.HEART
                        // After blending, every block is drawn revealed with no highlight. Only
                        // HEART pieces show the heart.
                        GraphemeBlock(g, false, true, isHeart) {
                            speakGrapheme(narrator, context, scope, g)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                Text("Tap the sounds to hear them! 👆", fontSize = 15.sp, color = NebulaPurple)
            } else {
                // Auto-play beats: evenly spaced blocks
                Row(
                    modifier = Modifier.padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    for (g in graphemes) {
                        // The highlight appears only during SOUND_OUT, on the block whose
                        // orderIndex equals the current position.
                        val isActive = currentBeat == MeetTheWordBeat.SOUND_OUT && activeGraphemeIndex == g.orderIndex
                        // The >= comparisons rely on MeetTheWordBeat's declaration order. In
                        // SOUND_OUT, every block up to the current one is revealed: at position 1,
                        // blocks 0 and 1 are coloured and block 2 stays white.
                        val isRevealed = currentBeat >= MeetTheWordBeat.HEART_REVEAL || (currentBeat == MeetTheWordBeat.SOUND_OUT && activeGraphemeIndex >= g.orderIndex)
                        val showHeart = currentBeat >= MeetTheWordBeat.HEART_REVEAL && g.graphemeType == GraphemeType.HEART
                        GraphemeBlock(g, isActive, isRevealed, showHeart) {
                            speakGrapheme(narrator, context, scope, g)
                        }
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(28.dp))

            // Large, kid-friendly action buttons
            val isPrompt = currentBeat == MeetTheWordBeat.CONTEXT || currentBeat == MeetTheWordBeat.SOUND_OUT
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only one big button shows at a time. The "Now you try!" prompt takes precedence
                // over Skip and Next.
                if (awaitingTry) {
                    BigButton("Now you try! 👆", DragonGreen) {
                        SoundSynth.playPop()
                        awaitingTry = false
                        viewModel.advanceBeat()
                    }
                } else if (isPrompt) {
                    BigButton("Skip to Play ⏭️", RocketCoral) {
                        SoundSynth.playPop()
                        // Skip works only in CONTEXT and SOUND_OUT. Changing the beat cancels the
                        // script that is still playing.
                        viewModel.skipToBlendSwipe()
                    }
                } else if (currentBeat == MeetTheWordBeat.BLEND_SWIPE && hasCompletedBlend) {
                    BigButton("Next ➡️", DragonGreen) {
                        SoundSynth.playPop()
                        viewModel.advanceBeat()
                    }
                }

                // "Hear it again" is offered on every beat except DONE. It stops any current
                // narration, then speaks wordId.
                if (currentBeat != MeetTheWordBeat.DONE) {
                    OutlinedButton(
                        onClick = {
                            narrator.stop()
                            SoundSynth.playPop()
                            narrator.speakText(wordData!!.sightWord.wordId)
                        },
                        modifier = Modifier.height(48.dp),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Text("🔊 Hear it again")
                    }
                }
            }
        }
        
        // ConfettiOverlay is drawn last inside the Box, so it sits above the rest of the screen.
        ConfettiOverlay(
            trigger = confettiKey,
            calmMode = calmMode
        )
    }
}

// Shared grapheme tap handler — used by both post-blend and auto-play layouts
private fun speakGrapheme(narrator: Narrator, context: Context, scope: CoroutineScope, g: GraphemeEntity) {
    // This is the non-suspending tap counterpart of the scripted narration. Phonemes are launched
    // on the composition scope instead of being awaited.
    SoundSynth.playPop()
    when (g.graphemeType) {
        GraphemeType.SILENT -> narrator.speakText("This one's silent!")
        // A tapped HEART piece speaks the "by heart" line and then its short phoneme. SILENT
        // pieces get only a line, and other types get the detailed phoneme.
        GraphemeType.HEART -> {
            narrator.speakText("This part, we just know by heart!")
            speakPhoneme(context, narrator, scope, g.phonemeSound, g.text, isDetailed = false)
        }
        else -> speakPhoneme(context, narrator, scope, g.phonemeSound, g.text, isDetailed = true)
    }
}

@Composable
fun GraphemeBlock(
    grapheme: GraphemeEntity,
    isActive: Boolean,
    isRevealed: Boolean,
    showHeart: Boolean,
    onClick: (() -> Unit)? = null
) {
    // showHeart is checked first, so a heart piece is coral even when revealed. Revealed silent
    // pieces are light gray, other revealed pieces green, and unrevealed pieces white.
    val baseColor = when {
        showHeart -> RocketCoral
        isRevealed && grapheme.graphemeType != GraphemeType.SILENT -> DragonGreen
        isRevealed && grapheme.graphemeType == GraphemeType.SILENT -> Color.LightGray
        else -> Color.White
    }

    // White text is used only on the green or coral fill of revealed non-silent pieces; otherwise
    // the text is black.
    val textColor = if (isRevealed && grapheme.graphemeType != GraphemeType.SILENT) Color.White else Color.Black

    // Grow-only block: width adapts to text, but block sits centered.
    Column(
        modifier = Modifier.width(IntrinsicSize.Min),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The spacer stands in when no heart is drawn, so boxes in a row do not jump down as
        // hearts appear.
        if (showHeart) {
            Text(text = "❤️", fontSize = 24.sp, modifier = Modifier.padding(bottom = 8.dp))
        } else {
            Spacer(modifier = Modifier.height(32.dp))
        }
        
        // The background comes before the optional border, so the purple outline is drawn over the
        // fill. Padding is applied after clickable, so the touch area includes it. The box is at
        // least 64 dp wide and grows with longer text.
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .height(80.dp)
                .widthIn(min = 64.dp)
                .background(baseColor, shape = RoundedCornerShape(12.dp))
                .then(if (isActive) Modifier.border(4.dp, NebulaPurple, RoundedCornerShape(12.dp)) else Modifier)
                .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
                .padding(horizontal = 12.dp)
        ) {
            Text(
                text = grapheme.text,
                color = textColor,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.alpha(if (grapheme.graphemeType == GraphemeType.SILENT) 0.5f else 1.0f)
            )
        }
    }
}

// Large, touch-friendly button for kid interaction
@Composable
private fun BigButton(label: String, color: Color, onClick: () -> Unit) {
    // The button is sized at 64 dp tall and at least 200 dp wide so young children can hit it
    // easily. The container colour is passed in by the caller.
    Button(
        onClick = onClick,
        modifier = Modifier.height(64.dp).widthIn(min = 200.dp),
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        Text(label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}
