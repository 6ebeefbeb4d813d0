package com.example.sophiaquest.ui.kid

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.utils.SoundSynth
import java.util.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Appends a heart outline to the path as two cubic curves meeting at (x, y + h).
private fun Path.GHeartTo(x: Float, y: Float, w: Float, h: Float) {
    cubicTo(x - w / 2, y - h / 2, x - w, y + h / 3, x, y + h)
    // This curve ends at (x, y + h/4), not back at (x, y): with x=0, y=0, w=10, h=12 the first
    // curve ends at (0, 12) and this one at (0, 3).
    cubicTo(x + w, y + h / 3, x + w / 2, y - h / 2, x, y + h / 4)
}

@Composable
fun ThemeButton(emoji: String, isSelected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(38.dp)
            .background(
                if (isSelected) Color.White.copy(alpha = 0.5f) else Color.Transparent,
                CircleShape,
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Text(emoji, fontSize = 20.sp)
    }
}

@Composable
private fun ColumnScope.CosmeticOptions(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: SophiaQuestRepository,
    phraseRandom: Random,
    context: Context,
    activeCosmetic: State<String>,
    tts: MutableState<TextToSpeech?>,
) {
    // The first value of each pair is the stored cosmetic type compared with activeCosmetic; the
    // emoji is only what is shown.
    val options = listOf("NONE" to "❌", "PARTY_HAT" to "🥳", "BOW" to "🎀", "CROWN" to "👑", "SCARF" to "🧣")
    Row(
        modifier = Modifier.fillMaxHeight().padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEach { (type, emoji) ->
            val isSelected = activeCosmeticValue(activeCosmetic) == type
            // Only the option whose key equals the current cosmetic gets the shaded circle; an
            // unknown value leaves none shaded.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(
                        if (isSelected) Color.Black.copy(alpha = 0.15f) else Color.Transparent,
                        CircleShape,
                    )
                    .clickable {
                        onCosmeticChosen(scope, repository, type, phraseRandom, context, tts)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(emoji, fontSize = 24.sp)
            }
        }
    }
}

private fun onCosmeticChosen(
    scope: kotlinx.coroutines.CoroutineScope,
    repository: SophiaQuestRepository,
    type: String,
    phraseRandom: Random,
    context: Context,
    tts: MutableState<TextToSpeech?>,
) {
    SoundSynth.playPop()
    // The save runs in a coroutine so the click handler returns at once; the pop sound and speech
    // start before the repository call finishes.
    scope.launch { repository.dressUpCosmetic(type) }
    speakIntermittent(phraseRandom, context, tts, "DRESS_UP")
}

/**
 * Returns the launched Job so the caller can cancel the flight.
 */
private fun kotlinx.coroutines.CoroutineScope.startGraduationFlight(
    dragonScaleY: Animatable<Float, *>,
    dragonOffsetX: Animatable<Float, *>,
    dragonOffsetY: Animatable<Float, *>,
    repository: SophiaQuestRepository,
    activeDragonId: Long,
    dragonScaleX: Animatable<Float, *>,
    graduationStep: MutableState<Int>,
    isGraduationCeremonyRunning: MutableState<Boolean>,
): Job = launch {
    graduationFlightAnimation(
        dragonScaleY, dragonOffsetX, dragonOffsetY,
        repository, activeDragonId, dragonScaleX,
        graduationStep, isGraduationCeremonyRunning,
    )
}
