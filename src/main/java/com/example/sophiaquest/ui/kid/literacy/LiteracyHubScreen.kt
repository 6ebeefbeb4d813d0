/*
 * Shows the reading hub. A view model built from the literacy DAO and the clock exposes two flows,
 * the word list and a recommendation, and the screen collects both with lifecycle awareness. The
 * recommendation sets the wide button's label and where it leads. The grid draws one tile per
 * word: unlocked words navigate to Meet-the-Word, and locked ones speak a hint through a narrator
 * that the screen owns and shuts down when it leaves composition. All navigation is handed to the
 * caller through onNavigate and onBack.
 */
package com.example.sophiaquest.ui.kid.literacy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.KidMeetTheWord
import com.example.sophiaquest.KidPaActivity
import com.example.sophiaquest.KidSightWordPractice
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.theme.DragonGreen
import com.example.sophiaquest.theme.NebulaPurple
import com.example.sophiaquest.utils.Narrator

/**
 * The reading corner: one "what next" button from the recommendation, then every sight word.
 * An unlocked word opens Meet-the-Word; a locked one is still an egg.
 */
@Composable
fun LiteracyHubScreen(
    onNavigate: (NavKey) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember keeps one database handle across recompositions rather than asking getDatabase for
    // it on every one.
    val db = remember { SophiaQuestDatabase.getDatabase(context) }
    // A new view model per visit, so the due cutoff is taken when the hub opens.
    val viewModel = viewModel(viewModelStoreOwner = rememberScreenViewModelStoreOwner()) {
        // This lambda runs only when the store holds no view model yet, so recompositions keep the
        // first timestamp and only a new store takes a new one.
        LiteracyHubViewModel(db.literacyDao(), System.currentTimeMillis())
    }
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, and the
    // last collected value is shown meanwhile.
    val words by viewModel.allWords.collectAsStateWithLifecycle()
    val next by viewModel.recommendedNext.collectAsStateWithLifecycle()

    // remember keeps a single narrator instance, so the DisposableEffect keyed on it is set up
    // once and shuts that same instance down when the hub leaves composition.
    val narrator = remember { Narrator(context) }
    DisposableEffect(narrator) { onDispose { narrator.shutdown() } }

    Column(
        modifier = modifier.fillMaxSize().background(Color(0xFFF0F4F8)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = backArrowIcon)
            Text("Reading", color = NebulaPurple, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }

        // The when has no else, so it must cover every RecommendedNext subtype; adding a subtype
        // makes it fail to compile. For example, dueCount 1 gives "Practice 1 word ⭐" and dueCount
        // 3 gives "Practice 3 words ⭐", and both open KidSightWordPractice.
        val (label, target) = when (val n = next) {
            is RecommendedNext.Practice -> "Practice ${n.dueCount} ${if (n.dueCount == 1) "word" else "words"} ⭐" to KidSightWordPractice
            is RecommendedNext.PlayGame -> "Play a sound game 🎮" to KidPaActivity
        }
        Button(
            onClick = { onNavigate(target) },
            modifier = Modifier.fillMaxWidth().height(64.dp),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NebulaPurple)
        ) {
            Text(label, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }

        // Adaptive fits as many columns of at least 96 dp as the width allows, counting the 12 dp
        // gaps; for example, a 328 dp width gives 3 columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(96.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Keying by wordId keeps each tile tied to its word when the list changes; the lazy
            // grid rejects duplicate keys, so wordIds must be unique.
            items(words, key = { it.sightWord.wordId }) { word ->
                val wordId = word.sightWord.wordId
                if (word.sightWord.isUnlocked) {
                    Card(onClick = { onNavigate(KidMeetTheWord(wordId)) }, modifier = Modifier.height(96.dp)) {
                        Box(Modifier.fillMaxSize().background(DragonGreen), contentAlignment = Alignment.Center) {
                            // The tile shows the wordId itself as its text.
                            Text(wordId, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                } else {
                    // Locked tiles still take taps, but they only speak the hint and never
                    // navigate.
                    Card(
                        onClick = { narrator.speakText("This word is still in its egg. Play the sound games to hatch it!") },
                        modifier = Modifier.height(96.dp),
                        content = lockedWordEgg
                    )
                }
            }
        }
    }
}
