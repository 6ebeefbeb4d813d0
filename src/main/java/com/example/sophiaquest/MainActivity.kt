/*
 * Wires the app's shared services to stored settings and hosts the Compose UI. onCreate builds the
 * database-backed repositories and the Narrator, then starts a coroutine that seeds literacy data
 * and repairs stored state before any setting is observed. While the activity is at least STARTED,
 * setting flows drive narrator speed and volume, phoneme voice volume and the sound-effect scale.
 * The UI reads calm mode and music settings separately, and the lifecycle callbacks pause, resume
 * and stop music and speech.
 */
package com.example.sophiaquest

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.example.sophiaquest.data.SophiaQuestDatabase
import com.example.sophiaquest.data.SophiaQuestRepository
import com.example.sophiaquest.data.literacy.LiteracyRepository
import com.example.sophiaquest.theme.SophiaQuestTheme
import com.example.sophiaquest.utils.AppMusicManager
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.PhonemeAudioStore
import com.example.sophiaquest.utils.SoundSynth
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before any coroutine or callback reads it; onPause and onDestroy depend
     * on that.
     */
    private lateinit var narrator: Narrator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val database = SophiaQuestDatabase.getDatabase(this)
        val repository = SophiaQuestRepository(database.sophiaQuestDao(), database)
        narrator = Narrator(this)

        PhonemeAudioStore.init(this)
        val literacyRepo = LiteracyRepository(database.literacyDao())
        // The three setup calls run in order, and observation only begins once they finish, so
        // observers never see unseeded data.
        lifecycleScope.launch {
            // Seed literacy data and repair stored state before observing settings.
            literacyRepo.seedInitialDataIfNeeded()
            repository.ensureDragonSelected()
            repository.repairStarsIfNeeded()

            // Collectors are cancelled when the activity stops and relaunched on each start. This
            // call suspends until the lifecycle is destroyed, so nothing placed after it in this
            // block would run earlier.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {

                // Observe Master Volume and Voice Volume changes
                launch {
                    // Voice output uses master volume times voice volume, so 0.5 and 0.8 give 0.4.
                    // Text that fails to parse counts as 1.0.
                    combine(
                        repository.getSettingFlow("sound_volume", "1.0"),
                        repository.getSettingFlow("voice_volume", "1.0")
                    ) { soundVol, voiceVol ->
                        val s = soundVol.toFloatOrNull() ?: 1.0f
                        val v = voiceVol.toFloatOrNull() ?: 1.0f
                        s * v
                    }.collectLatest { combinedVolume ->
                        narrator.setVolume(combinedVolume)
                        PhonemeAudioStore.setVoiceVolume(combinedVolume)
                    }
                }

                // Observe Speech Speed changes
                launch {
                    // A missing or unparseable rate falls back to 0.92.
                    repository.getSettingFlow("speech_rate", "0.92").collectLatest { rateStr ->
                        narrator.setRate(rateStr.toFloatOrNull() ?: 0.92f)
                    }
                }

                // Observe Sound FX + volume + calm mode, and drive SoundSynth volume.
                // Volume scale is multiplied down when TTS is speaking.
                launch {
                    // Re-emits whenever any of the four inputs changes, including each start or
                    // end of speech. For example, volume 0.8 with calm mode on while speaking
                    // gives 0.8 × 0.40 × 0.35 = 0.112. With effects off the result is 0 whatever
                    // the other values are.
                    combine(
                        repository.getSettingFlow("sound_effects", "true"),
                        repository.getSettingFlow("sound_volume", "1.0"),
                        repository.getSettingFlow("calm_mode", "false"),
                        narrator.isSpeaking
                    ) { soundOn, volStr, calmVal, speaking ->
                        val enabled = soundOn == "true"
                        val vol = volStr.toFloatOrNull() ?: 1.0f
                        val calm = calmVal == "true"
                        if (!enabled) 0f else {
                            val calmScale = if (calm) 0.40f else 1.0f
                            // Duck SFX while TTS is speaking — ~35% of target volume
                            val speechScale = if (speaking) 0.35f else 1.0f
                            vol * calmScale * speechScale
                        }
                    }.collectLatest { vol ->
                        SoundSynth.volumeScale = vol
                    }
                }
            }
        }

        enableEdgeToEdge()
        // Runs right away without waiting for the seeding coroutine, so the first frames use the
        // collectAsState initial values.
        setContent {
            // Initialize the app theme and pass the Narrator instance
            val calmModeString by repository.getSettingFlow("calm_mode", "false")
                .collectAsState("false")

            val musicEnabledString by repository.getSettingFlow("music_enabled", "true")
                .collectAsState(initial = "true")

            // Re-runs each time the setting string changes. Disabling stops playback at once, but
            // enabling only sets the flag and does not start music here.
            LaunchedEffect(musicEnabledString) {
                val isEnabled = musicEnabledString == "true"
                AppMusicManager.isMusicEnabled = isEnabled
                if (!isEnabled) {
                    AppMusicManager.stopMusic()
                }
            }

            // Dark mode is left to the theme's default.
            SophiaQuestTheme(calmMode = calmModeString == "true") {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainNavigation(narrator)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        AppMusicManager.resumeMusic()
    }

    override fun onPause() {
        super.onPause()
        // Cuts off any speech in progress whenever the activity loses the foreground.
        narrator.stop()
    }

    override fun onStop() {
        super.onStop()
        AppMusicManager.pauseMusic()
    }

    override fun onDestroy() {
        // Releases the narrator before the superclass tears the activity down.
        narrator.shutdown()
        super.onDestroy()
    }
}
