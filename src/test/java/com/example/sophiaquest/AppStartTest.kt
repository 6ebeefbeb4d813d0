/*
 * Starts MainActivity under Robolectric on a database with no stored settings. The first test runs
 * onboarding, then recreates the activity to show that the name and the finished onboarding were
 * stored. The second test fires the narrator engine's init, writes settings as the screens do, and
 * then checks that each one arrives. It checks the effects volume and its ducking while the
 * narrator speaks, the music switch, the speech rate, and the calm background. It also checks the
 * voice volume used by both the narrator and a phoneme clip.
 */
package com.example.sophiaquest

import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.sophiaquest.theme.CreamBackground
import com.example.sophiaquest.theme.SoftMutedBackground
import com.example.sophiaquest.ui.parent.PhonemeMedia
import com.example.sophiaquest.utils.AppMusicManager
import com.example.sophiaquest.utils.Narrator
import com.example.sophiaquest.utils.PhonemeAudioStore
import com.example.sophiaquest.utils.SoundSynth
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * Needed for waitUntilExactlyOneExists and waitUntilDoesNotExist.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppData is the outer rule, so its settings are written before the activity starts. The
     * database is closed only after the compose rule has finished with the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppData()).around(compose)

    @Test
    fun aFirstRunOnboardsThenTheHubGreetsTheChildAndTheNextStartSkipsOnboarding() {
        compose.waitUntilExactlyOneExists(hasText("Welcome to SophiaQuest! 🐉"), WAIT) // once the setting is read
        // The onboarding screen's only text field is the child's name.
        compose.onNode(hasSetTextAction()).performTextInput("Mia")
        compose.onNodeWithText("Let's start!").performClick()
        compose.waitUntilExactlyOneExists(hasText("Hello, Mia!"), WAIT)

        // The rebuilt activity reads the same database. Seeing the greeting again, with no
        // onboarding, shows that both values were stored rather than kept in memory.
        compose.activityRule.scenario.recreate()
        compose.waitUntilExactlyOneExists(hasText("Hello, Mia!"), WAIT)
        compose.onNodeWithText("Let's start!").assertDoesNotExist()
    }

    /**
     * NATIVE graphics are what let screenshot read real pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun settingsReachTheVoiceThePhonemeClipsTheSoundEffectsTheMusicAndTheTheme() {
        // Samples one pixel at the left edge, halfway down the window.
        val background = { screenshot(compose.activity).let { it.getPixel(1, it.height / 2) } }
        assertEquals(CreamBackground.toArgb(), background())
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance() // the narrator's: onboarding has no voice of its own
        // Robolectric's engine never reports init by itself. Firing SUCCESS marks the narrator
        // ready and lets queued and later lines reach the engine.
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)

        for ((key, value) in listOf("sound_volume" to "0.5", "voice_volume" to "0.8", "speech_rate" to "1.5",
            "calm_mode" to "true", "music_enabled" to "false")) setting(key, value)
        // 0.5 × 0.40 = 0.2.
        val effects = 0.5f * 0.40f // the volume, calmed
        compose.waitUntilObserved { SoundSynth.volumeScale == effects && !AppMusicManager.isMusicEnabled }
        // TextToSpeech.setSpeechRate stores the rate times 100 in the engine's params, so 1.5
        // reads as 150.
        compose.waitUntilObserved { ReflectionHelpers.getField<Bundle>(engine, "mParams").getInt("rate") == 150 }
        // Calm mode switches the theme background from cream to the soft muted color.
        compose.waitUntilObserved { background() == SoftMutedBackground.toArgb() }

        shadowOf(engine).utteranceProgressListener.onStart("line") // the narrator speaks: effects duck
        // 0.2 × 0.35 = 0.07 while the narrator is speaking.
        compose.waitUntilObserved { SoundSynth.volumeScale == effects * 0.35f }
        shadowOf(engine).utteranceProgressListener.onDone("line")
        // Once the utterance is done, the effects go back to 0.2.
        compose.waitUntilObserved { SoundSynth.volumeScale == effects }

        // The sound volume times the voice volume: 0.5 × 0.8 = 0.4.
        val voice = 0.5f * 0.8f
        // The activity's private narrator, read by reflection.
        val narrator = ReflectionHelpers.getField<Narrator>(compose.activity, "narrator")
        // The volume reaches the narrator asynchronously. Each check speaks again, so the last
        // params carry whatever volume the narrator holds at that moment.
        compose.waitUntilObserved {
            narrator.speakText("Hello!")
            ShadowTextToSpeech.getLastParams()?.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME) == voice
        }
        // Stores a two-sample clip under the key "s".
        PhonemeAudioStore.save(compose.activity, "s", PhonemeMedia.buildWavBytes(shortArrayOf(0, 900)))
        // Gives every media source a 50 ms duration with no prepare delay, so the player's prepare
        // succeeds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(50, 0) }
        lateinit var clip: ShadowMediaPlayer
        // Captures the shadow of the player that play creates.
        ShadowMediaPlayer.setCreateListener { _, player -> clip = player }
        PhonemeAudioStore.play(compose.activity, "s")
        // play sets the player's volume from the store's voice volume. Getting 0.4 here shows the
        // combined voice volume reached the store as well.
        assertEquals(voice, clip.leftVolume)
    }
}
