/*
 * Builds the Space home screen: a back button, a shelf of earned stickers and a grid of two tiles
 * per row. The shelf reads the stored space stickers as a flow of ids and shows only those ids
 * with an emoji in stickerEmoji. Each tile belongs to one Destination, which supplies its emoji,
 * label, navigation key and script. A tap plays a pop, asks the narrator to speak the script and
 * then hands the key to onNavigate, in that order.
 */
package com.example.sophiaquest.space.ui.home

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavKey
import com.example.sophiaquest.SpaceDayNight
import com.example.sophiaquest.SpaceGrownUpSettings
import com.example.sophiaquest.SpaceMoonPhases
import com.example.sophiaquest.SpaceOrbits
import com.example.sophiaquest.SpaceRocket
import com.example.sophiaquest.SpaceSandbox
import com.example.sophiaquest.SpaceSkyView
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.data.StickerIdsFlow
import com.example.sophiaquest.space.audio.ScriptKey
import com.example.sophiaquest.space.ui.components.SpaceBackground
import com.example.sophiaquest.theme.SpaceSurface
import com.example.sophiaquest.theme.StarGold
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.SoundSynth

/** One tile per lesson, then the sky view and the grown-up settings. */
private val destinations = listOf(
    Destination("💡", "Idea Box", SpaceSandbox, ScriptKey.HOME_SANDBOX),
    Destination("🪐", "Orbits", SpaceOrbits, ScriptKey.HOME_ORBITS),
    Destination("🌗", "Day & Night", SpaceDayNight, ScriptKey.HOME_DAYNIGHT),
    Destination("🌙", "Moon", SpaceMoonPhases, ScriptKey.HOME_MOON),
    Destination("🚀", "Rocket", SpaceRocket, ScriptKey.HOME_ROCKET),
    Destination("🔭", "Sky", SpaceSkyView, ScriptKey.HOME_SKY),
    Destination("🔧", "Grown-ups", SpaceGrownUpSettings, ScriptKey.HOME_GROWN_UPS),
)

/** The sticker each lesson awards, as it shows on the shelf. */
private val stickerEmoji = mapOf(
    "moon_fixed" to "🌝",
    "sun_family_fixed" to "☀️",
    "year_watched" to "🌍",
    "day_made" to "🌅",
    "moon_cycle" to "🌕",
    "orbit_made" to "🛰️",
    "mars_caught" to "🔴",
)

/**
 * Space home: the shelf of earned stickers and one tile per destination. A tap plays the pop,
 * speaks the tile's script and opens its key.
 */
@Composable
fun HomeScreen(
    onNavigate: (NavKey) -> Unit,
    onExit: () -> Unit,
    narrator: Narrator,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier
) {
    // remember keeps one flow across recompositions so collection is not restarted. Until the
    // first value arrives the set is empty, so the shelf starts bare.
    val stickers by remember { StickerIdsFlow(repository.dao.getSpaceStickers()) }
        .collectAsState(initial = emptySet())

    // Box children stack in order, so the star background is drawn first and the scrolling column
    // sits on top of it.
    Box(modifier = modifier.fillMaxSize()) {
        SpaceBackground(Modifier.fillMaxSize(), starCount = 90)
        // The content can be taller than the screen. Seven destinations give four rows: 4 × 120dp
        // tiles, plus 3 × 12dp gaps, the 48dp header, one 12dp gap and 28dp of padding, about
        // 604dp.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button plays the pop and exits without any narration, unlike the tiles.
                Box(
                    modifier = Modifier.size(48.dp).background(SpaceSurface, CircleShape)
                        .clickable { SoundSynth.playPop(); onExit() },
                    contentAlignment = Alignment.Center,
                ) { Text("⬅️", fontSize = 20.sp) }
                // The sticker shelf, in the order the lessons are listed above.
                Row(
                    modifier = Modifier.weight(1f).height(48.dp)
                        .background(SpaceSurface.copy(alpha = 0.8f), RoundedCornerShape(24.dp))
                        .padding(horizontal = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // mapOf keeps insertion order, so stickers appear in this map's order. A
                    // stored id that is missing from the map is never shown.
                    for ((id, emoji) in stickerEmoji) {
                        if (id in stickers) Text(emoji, fontSize = 24.sp)
                    }
                }
            }
            // chunked(2) splits the seven destinations into rows of 2, 2, 2 and 1.
            for (row in destinations.chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (dest in row) {
                        // weight(1f) gives each tile an equal share of the row, half its width.
                        Column(
                            modifier = Modifier.weight(1f).height(120.dp)
                                .background(SpaceSurface, RoundedCornerShape(24.dp))
                                .clickable {
                                    // The pop sounds before narration starts and before
                                    // navigation.
                                    SoundSynth.playPop()
                                    narrator.speak(dest.script)
                                    // When navKey is null the tile still pops and speaks but goes
                                    // nowhere.
                                    dest.navKey?.let(onNavigate)
                                },
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(dest.emoji, fontSize = 40.sp)
                            // Every label shares one colour and size, so only the emoji tells the
                            // tiles apart at a glance.
                            Text(dest.label, color = StarGold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    // An odd last row keeps its tile at half width.
                    if (row.size == 1) Box(Modifier.weight(1f))
                }
            }
        }
    }
}
