/*
 * Plays one looping background track at a time from a chosen category, plus one-shot fanfares. The
 * play entry points pick a category, and playCategory either keeps a running player of that
 * category or stops the current one and starts a random track that differs from the previous pick.
 * The player, its category and the last track index are shared state guarded by the object's lock;
 * stopInternal is only called from synchronized methods. Background volumes are scaled to 30% of
 * the caller's value, while fanfares use the raw value.
 */
package com.example.sophiaquest.utils

import android.content.Context
import android.media.MediaPlayer
import com.example.sophiaquest.R
import java.util.Calendar

object AppMusicManager {
    private var backgroundMediaPlayer: MediaPlayer? = null
    /**
     * playCategory compares this with the requested category to choose between a volume update and
     * a restart.
     */
    private var currentCategory: String? = null
    /**
     * Shared across categories, so the last pick can steer the next choice even after a category
     * switch; -1 means no track has been picked yet.
     */
    private var lastTrackIndex = -1

    /**
     * When false, playCategory stops any music and resumeMusic does nothing, but setting it alone
     * leaves a playing track running.
     */
    var isMusicEnabled = true

    private val nookTracks = listOf(
        R.raw.nook_1,
        R.raw.nook_2,
        R.raw.nook_3,
        R.raw.nook_4,
        R.raw.nook_5,
        R.raw.nook_6,
        R.raw.nook_7,
        R.raw.nook_8
    )
    private val fanfareTracks = listOf(
        R.raw.fanfare_1,
        R.raw.fanfare_2,
        R.raw.fanfare_3,
        R.raw.fanfare_4,
        R.raw.fanfare_5,
        R.raw.fanfare_6,
        R.raw.fanfare_7,
        R.raw.fanfare_8,
        R.raw.fanfare_9,
        R.raw.fanfare_10
    )

    private val questTracks = listOf(
        R.raw.quest_1,
        R.raw.quest_2,
        R.raw.quest_3,
        R.raw.quest_4,
        R.raw.quest_5,
        R.raw.quest_6,
        R.raw.quest_7,
        R.raw.quest_8
    )

    private val eveningTracks = listOf(
        R.raw.evening_1,
        R.raw.evening_2,
        R.raw.evening_3,
        R.raw.evening_4,
        R.raw.evening_5,
        R.raw.evening_6,
        R.raw.evening_7,
        R.raw.evening_8
    )

    private val teethTracks = listOf(
        R.raw.teeth_1,
        R.raw.teeth_2,
        R.raw.teeth_3,
        R.raw.teeth_4,
        R.raw.teeth_5,
        R.raw.teeth_6,
        R.raw.teeth_7,
        R.raw.teeth_8,
        R.raw.teeth_9,
        R.raw.teeth_10,
        R.raw.teeth_11,
        R.raw.teeth_12
    )

    fun playNookMusic(context: Context, volume: Float) {
        playCategory(context, "nook", nookTracks, volume)
    }

    fun playQuestMusic(context: Context, volume: Float, eveningStartHour: Int = 17) {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) // 0–23
        // With the default 17, hours 20 and 3 both pick evening tracks, while hours 5 and 16 pick
        // quest tracks.
        val isEvening = hour >= eveningStartHour || hour < 5 // eveningStartHour until 04:59 is Evening

        if (isEvening) {
            playCategory(context, "evening", eveningTracks, volume)
        } else {
            playCategory(context, "quest", questTracks, volume)
        }
    }

    fun playBrushingMusic(context: Context, volume: Float) {
        playCategory(context, "teeth", teethTracks, volume)
    }

    @Synchronized
    private fun playCategory(context: Context, category: String, tracks: List<Int>, volume: Float) {
        if (!isMusicEnabled) {
            stopInternal(null)
            return
        }

        // If we are already playing this category and it hasn't finished/stopped, just update volume
        if (currentCategory == category && backgroundMediaPlayer?.isPlaying == true) {
            // A paused player reports isPlaying false, so a repeat call after pauseMusic starts a
            // fresh random track instead of resuming.
            try {
                val musicVol = volume * 0.3f
                backgroundMediaPlayer?.setVolume(musicVol, musicVol)
            } catch (e: Exception) {
                // Ignore
            }
            return
        }

        stopInternal(null)
        // The category is recorded before a player exists; if creation then fails, isPlaying is
        // not true, so the next call for this category tries again.
        currentCategory = category

        if (tracks.isEmpty()) return

        // Avoid playing the same random track twice in a row
        var newIndex = tracks.indices.random()
        // Example: with eight tracks, a last index of 7 and a new roll of 7, the index wraps to 0;
        // a one-track list always replays index 0.
        if (tracks.size > 1 && newIndex == lastTrackIndex) {
            newIndex = (newIndex + 1) % tracks.size
        }
        lastTrackIndex = newIndex
        val selectedResId = tracks[newIndex]

        try {
            val mp = MediaPlayer.create(context, selectedResId)
            mp.isLooping = true // Loop the selected track
            // A volume of 1.0 becomes 0.3 here.
            val musicVol = volume * 0.3f
            mp.setVolume(musicVol, musicVol)
            mp.start()
            backgroundMediaPlayer = mp
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun setVolume(volume: Float) {
        try {
            val musicVol = volume * 0.3f // Background music is slightly quieter than other sounds
            backgroundMediaPlayer?.setVolume(musicVol, musicVol)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun pauseMusic() {
        try {
            if (backgroundMediaPlayer?.isPlaying == true) {
                backgroundMediaPlayer?.pause()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun resumeMusic() {
        try {
            if (isMusicEnabled) {
                // After a stop the player is null, so this only restarts a player that was paused
                // and not released.
                backgroundMediaPlayer?.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun stopMusic(category: String? = null) {
        stopInternal(category)
    }

    private fun stopInternal(category: String?) {
        if (category != null && currentCategory != category) return

        try {
            backgroundMediaPlayer?.stop()
            backgroundMediaPlayer?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Cleared in finally, so the state resets even when stop or release throws.
            backgroundMediaPlayer = null
            currentCategory = null
        }
    }

    fun playFanfare(context: Context, volume: Float) {
        if (fanfareTracks.isEmpty()) return
        val resId = fanfareTracks.random()
        try {
            // Each fanfare gets its own player, which is not kept in backgroundMediaPlayer; it can
            // overlap the background track, and the completion listener releases it.
            val mp = MediaPlayer.create(context, resId)
            mp.setVolume(volume, volume)
            mp.setOnCompletionListener { it.release() }
            mp.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
