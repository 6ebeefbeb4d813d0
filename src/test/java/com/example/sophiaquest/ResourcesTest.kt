/*
 * Checks two things: the resources the code refers to through R are really packaged, and nook
 * music starts one looping player. That player is stopped only when its own category is named.
 */
package com.example.sophiaquest

import android.content.Context
import android.media.MediaPlayer
import androidx.test.core.app.ApplicationProvider
import com.example.sophiaquest.utils.AppMusicManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun everyHandWrittenIdNamesItsPackagedResource() {
        // Walks every nested class of R, such as string, raw and style, and every id field in
        // each.
        for (type in R::class.java.declaredClasses) for (field in type.declaredFields) {
            val id = field.getInt(null)
            // getResourceName returns "package:type/name", so the package part is cut off. Style
            // names use dots where R fields use underscores, so for styles a field such as
            // Theme_App is expected to be "style/Theme.App".
            assertEquals("${type.simpleName}/${field.name.replace('_', '.').takeIf { type.simpleName == "style" } ?: field.name}",
                context.resources.getResourceName(id).substringAfter(':'))
        }
        assertEquals("SophiaQuest", context.getString(R.string.app_name))
        // A descriptor with a positive length shows that the raw file is packaged and not empty.
        assertTrue(context.resources.openRawResourceFd(R.raw.teeth_12).length > 0)
    }

    @Test
    fun musicStartsALoopingClipOfItsCategory() {
        val started = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        ShadowMediaPlayer.setCreateListener { mp, shadow -> started += mp to shadow }
        val nook = listOf(R.raw.nook_1, R.raw.nook_2, R.raw.nook_3, R.raw.nook_4, R.raw.nook_5, R.raw.nook_6, R.raw.nook_7, R.raw.nook_8)
        // Robolectric's player needs media info for each data source before it can prepare, so all
        // eight nook clips get a 1000 ms duration.
        for (id in nook) ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${context.packageName}/$id"), ShadowMediaPlayer.MediaInfo(1000, 0)
        )
        AppMusicManager.playNookMusic(context, 1f)
        // single() also checks that exactly one player was created.
        val (mp, player) = started.single()
        // The clip may be any of the eight nook clips.
        assertTrue(player.sourceResId in nook)
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertTrue(mp.isLooping)
        AppMusicManager.stopMusic("quest")   // another screen's category: keeps playing
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        AppMusicManager.stopMusic("nook")
        // The END state means the player was released.
        assertEquals(ShadowMediaPlayer.State.END, player.state)
    }
}
