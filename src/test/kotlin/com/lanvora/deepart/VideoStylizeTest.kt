package com.lanvora.deepart

import android.os.Environment
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.lanvora.deepart.presentation.media.stylize.video.VideoStylizeFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import kotlin.random.Random

class VideoStylizeTest : AppHarness() {

    @Test
    fun videoIsStylizedDownloadedIntoMoviesPlayedAndSavedToTheGallery() {
        grant()
        val bytes = Random(7).nextBytes(50_000)
        media.addVideo(File(app.filesDir, "clip.mp4").apply { writeBytes(bytes) }.path, 4_000)
        // Not ready at the first check: the app checks again 3 s later.
        server.renderDelayMs = 1_000
        val fragment = openFirst(1)
        val operations = server.operationCount
        styleCell("replay").findViewById<View>(R.id.imageView).performClick()

        val toolbar = fragment.requireView().findViewById<Toolbar>(R.id.toolbar)
        waitUntil { toolbar.menu.findItem(R.id.download).isVisible }
        assertEquals(operations + 1, server.operationCount)
        val result = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.listFiles()!!.single()
        assertArrayEquals(bytes, result.readBytes())

        val player = VideoStylizeFragment::class.java.getDeclaredField("videoPlayer")
            .apply { isAccessible = true }.get(fragment) as SimpleExoPlayer
        assertEquals(result.path, player.currentMediaItem!!.playbackProperties!!.uri.toString())
        assertEquals(0f, player.volume)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)

        clickMenu(R.id.download)
        waitUntil { latestToast() == string(R.string.video_loaded_to_gallery) }
        val saved = media.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).last()
        assertArrayEquals(bytes, File(saved.getAsString(MediaStore.MediaColumns.DATA)).readBytes())
    }
}
