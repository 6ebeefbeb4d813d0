/*
 * Shows the grown-up Space settings. Each value is read through stored(), which collects the
 * repository's setting flow for one key, and each control shows only that stored value. Changing a
 * control launches a coroutine in the composition's scope that calls an apply or reset helper, so
 * a slider or switch moves only once the stored value it reads changes. The city list is shared
 * with the sky view, which falls back to its first entry.
 */
package com.example.sophiaquest.space.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.theme.SpaceSurface
import com.example.sophiaquest.utils.Narrator
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** A city the sky can be seen from, at its real latitude and longitude in degrees. */
internal class HomeCity(val name: String, val lat: Float, val lon: Float)

/**
 * SkyViewScreen uses the first entry, London, until a home city is chosen, so reordering this list
 * changes that default.
 */
internal val homeCities = listOf(
    HomeCity("London", 51.5074f, -0.1278f),
    HomeCity("New York", 40.7128f, -74.0060f),
    HomeCity("Los Angeles", 34.0522f, -118.2437f),
    HomeCity("Berlin", 52.5200f, 13.4050f),
    HomeCity("Tokyo", 35.6762f, 139.6503f),
    HomeCity("Sydney", -33.8688f, 151.2093f),
    HomeCity("Cape Town", -33.9249f, 18.4241f),
    HomeCity("São Paulo", -23.5505f, -46.6333f),
)

/**
 * The Space settings for grown-ups. Each control shows the stored value and writes through its
 * apply or reset helper; the defaults are the ones MainActivity reads.
 */
@Composable
fun GrownUpSettingsScreen(
    onExit: () -> Unit,
    onJumpToSensorSpike: () -> Unit,
    narrator: Narrator,
    repository: SophiaQuestRepository,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    /**
     * A stored value that does not parse as a number falls back to 1f, the same as the default.
     */
    val voiceVolume = stored(repository, "voice_volume", "1.0").toFloatOrNull() ?: 1f
    val speechRate = stored(repository, "speech_rate", "0.92").toFloatOrNull() ?: 0.92f
    /**
     * Any stored text other than exactly "true" reads as off.
     */
    val soundEffects = stored(repository, "sound_effects", "true") == "true"
    val skySensorOff = stored(repository, "disable_sky_sensor", "false") == "true"
    /**
     * An empty name means no city is chosen: the title says "not chosen" and no radio button is
     * selected.
     */
    val homeCity = stored(repository, "home_city_name", "")

    Column(
        modifier = modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier.size(48.dp).background(SpaceSurface, CircleShape).clickable(onClick = onExit),
                contentAlignment = Alignment.Center,
            ) { Text("⬅️", fontSize = 20.sp) }
            Text("Space settings", style = MaterialTheme.typography.headlineMedium)
        }

        // The fraction is shown as a rounded percentage, for example 0.456 → 45.6 → 46%.
        Text("Voice volume: ${(voiceVolume * 100).roundToInt()}%")
        // Without a valueRange the slider spans 0f to 1f. Every onValueChange during a drag
        // launches its own write.
        Slider(value = voiceVolume, onValueChange = { scope.launch { applyVoiceVolume(repository, it) } })
        // format uses the default locale, so 0.92 can read as "0,92".
        Text("Speech rate: ${"%.2f".format(speechRate)}")
        Slider(
            value = speechRate, valueRange = 0.5f..1.5f,
            onValueChange = { scope.launch { applySpeechRate(repository, it) } },
        )
        // The switch passes its new checked state straight to the helper; it flips only when the
        // stored value does.
        SwitchRow("Sound effects", soundEffects) { scope.launch { applySoundEffects(repository, it) } }
        SwitchRow("Turn off the sky sensor", skySensorOff) { scope.launch { applySkySensorSetting(repository, it) } }

        Text("Home city: ${homeCity.ifEmpty { "not chosen" }}", style = MaterialTheme.typography.titleMedium)
        for (city in homeCities) {
            // The whole row is the tap target, and it stores the city's name, latitude and
            // longitude in one call.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { scope.launch { applyHomeCity(repository, city.name, city.lat, city.lon) } },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClick is null so the row's clickable handles the tap. Selection is by name
                // equality with the stored name.
                RadioButton(selected = city.name == homeCity, onClick = null)
                Text(city.name)
            }
        }

        // Both reset buttons act at once, with no confirmation step.
        OutlinedButton(onClick = { scope.launch { resetSpaceArAlignment(repository) } }) {
            Text("Reset AR alignment")
        }
        OutlinedButton(onClick = { scope.launch { resetSpaceProgress(repository) } }) {
            Text("Reset space progress")
        }
        // Navigation runs directly in the click, with no coroutine.
        Button(onClick = onJumpToSensorSpike) { Text("Sensor check 🧭") }
    }
}

/** The stored value of [key], or [default] until one is read. */
@Composable
private fun stored(repository: SophiaQuestRepository, key: String, default: String): String {
    // remember(key) rebuilds the flow only when the key changes, so recomposing does not
    // resubscribe.
    val value by remember(key) { repository.getSettingFlow(key, default) }.collectAsState(default)
    return value
}

/**
 * The label takes all the remaining width through weight, which pushes the switch to the row's
 * end.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
