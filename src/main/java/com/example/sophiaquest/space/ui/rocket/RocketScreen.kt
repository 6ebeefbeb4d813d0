/*
 * Builds a full-screen rocket lesson view: a starry background, a top row with a back button and
 * two emoji tabs, and one lesson below. A single remembered boolean, set by both tab callbacks,
 * decides which lesson fills the remaining height. The narrator and repository are only passed
 * through to the lessons. Each tap on the back button or a tab plays a pop sound before running
 * its action.
 */
package com.example.sophiaquest.space.ui.rocket

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.space.ui.components.SpaceBackground
import com.example.sophiaquest.theme.SpaceSurface
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth

/** Rocket science screen with two lessons: the gravity turn and catching Mars, picked by tabs. */
@Composable
fun RocketScreen(
    onBack: () -> Unit,
    narrator: Narrator,
    settings: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // Starts false, so the gravity turn lesson shows first. `remember` keeps the choice across
    // recompositions but not across configuration changes.
    var showCatchMars by remember { mutableStateOf(false) }
    Box(modifier = modifier.fillMaxSize()) {
        SpaceBackground(modifier = Modifier.fillMaxSize(), starCount = 70)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The back button is a 48dp circle, matching the 48dp tab height so the row lines
                // up.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .background(SpaceSurface, CircleShape)
                        .clickable { SoundSynth.playPop(); onBack() },
                    contentAlignment = Alignment.Center
                ) { Text("⬅️", fontSize = 20.sp) }
                // Both tabs take weight 1f, so they split the width left after the back button and
                // the two 10dp gaps equally. Tapping the already selected tab just writes the same
                // value again.
                LessonTab("🚀⬆️", !showCatchMars, Modifier.weight(1f)) { showCatchMars = false }
                LessonTab("🚀🔴", showCatchMars, Modifier.weight(1f)) { showCatchMars = true }
            }
            // Only one lesson is in composition at a time, so switching tabs drops the other
            // lesson's remembered state. `weight(1f)` gives the lesson all the height below the
            // tab row.
            if (showCatchMars) {
                CatchMarsLesson(narrator = narrator, settings = settings, modifier = Modifier.weight(1f))
            } else {
                GravityTurnLesson(narrator = narrator, settings = settings, modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * A selected tab is tinted with StarGold at 25% alpha, an unselected one with SpaceSurface. A 24dp
 * corner radius on a 48dp height gives fully rounded ends.
 */
@Composable
private fun LessonTab(label: String, selected: Boolean, modifier: Modifier, onTap: () -> Unit) {
    Box(
        modifier = modifier
            .height(48.dp)
            .background(
                if (selected) StarGold.copy(alpha = 0.25f) else SpaceSurface,
                RoundedCornerShape(24.dp)
            )
            .clickable { SoundSynth.playPop(); onTap() },
        contentAlignment = Alignment.Center
    ) { Text(label, fontSize = 22.sp) }
}
