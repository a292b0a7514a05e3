/*
 * Drives the video stylize screen against StyleServer, whose video result is the upload unchanged,
 * so byte-for-byte comparisons show a file was passed through intact. The tests cover the result
 * downloaded into Movies, played and saved to the gallery; a late result for a style no longer
 * picked; a Movies folder that cannot hold files; and an upload retried after a failure. The
 * fragment's private videoPlayer field is read by reflection to see what ExoPlayer is playing.
 */
package com.lanvora.deepart

import android.os.Environment
import android.provider.MediaStore
import android.view.TextureView
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.lanvora.deepart.presentation.media.stylize.BaseMediaStylizeFragment
import com.lanvora.deepart.presentation.media.stylize.video.VideoStylizeFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.random.Random

class VideoStylizeTest : AppHarness() {

    private val movies get() = app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!

    /**
     * The field is looked up on VideoStylizeFragment, so the fragment passed in must be of that
     * class.
     */
    private fun player(fragment: BaseMediaStylizeFragment) =
        VideoStylizeFragment::class.java.getDeclaredField("videoPlayer")
            .apply { isAccessible = true }.get(fragment) as SimpleExoPlayer

    private fun playing(fragment: BaseMediaStylizeFragment) =
        player(fragment).currentMediaItem!!.playbackProperties!!.uri.toString()

    private fun downloadVisible(fragment: BaseMediaStylizeFragment) =
        fragment.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.download).isVisible

    /**
     * The name is always clip.mp4, so a later call overwrites the earlier file; by default it
     * holds 100 zero bytes.
     */
    private fun clip(bytes: ByteArray = ByteArray(100)) =
        File(app.filesDir, "clip.mp4").apply { writeBytes(bytes) }.path

    @Test
    fun videoIsStylizedDownloadedIntoMoviesPlayedAndSavedToTheGallery() {
        grant()
        // Seed 7 gives the same 50 000 bytes on every run, and the downloaded result must equal
        // them.
        val bytes = Random(7).nextBytes(50_000)
        media.addVideo(clip(bytes), 4_000)
        // Not ready at the first check: the app checks again 3 s later.
        server.renderDelayMs = 1_000
        val fragment = openFirst(1)
        val operations = server.operationCount
        styleCell("replay").findViewById<View>(R.id.imageView).performClick()

        waitUntil { downloadVisible(fragment) }
        assertEquals(operations + 1, server.operationCount)
        // single() also asserts that exactly one file was downloaded.
        val result = movies.listFiles()!!.single()
        assertArrayEquals(bytes, result.readBytes())

        val player = player(fragment)
        assertEquals(result.path, playing(fragment))
        // The result plays muted and repeats without end.
        assertEquals(0f, player.volume)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)

        // The screen's view comes again: the new view gets a player, and each save one toast.
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        // The new TextureView must have its click listener set again.
        assertTrue(fragment.requireView().findViewById<TextureView>(R.id.video).hasOnClickListeners())
        val toasts = ShadowToast.shownToastCount()

        clickMenu(R.id.download)
        waitUntil { latestToast() == string(R.string.video_loaded_to_gallery) }
        settle()
        // Exactly one more toast is allowed, so the save must not be announced once for each view
        // that was created.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        val saved = media.rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).last()
        assertArrayEquals(bytes, File(saved.getAsString(MediaStore.MediaColumns.DATA)).readBytes())
    }

    @Test
    fun aStyleThatFinishesAfterAnotherWasPickedIsNotPlayed() {
        grant()
        val clip = clip()
        media.addVideo(clip, 4_000)
        val fragment = openFirst(1)
        // The stub hands the purchase to the last client's listener; the lock icon on cinema going
        // away shows the app has taken the purchase in.
        BillingClient.recordPurchase("all_styles")
        waitUntil { styleCell("cinema").findViewById<View>(R.id.lockImageView).visibility == View.GONE }

        // Each result is ready 1 s after its tap and found by the check 3 s after it: replay's about
        // 3 s after its tap, cinema's 1.5 s later.
        server.renderDelayMs = 1_000
        styleCell("replay").findViewById<View>(R.id.imageView).performClick()
        // Waits 1.5 s between the two taps, which gives the timing described above.
        settle(1_500)
        styleCell("cinema").findViewById<View>(R.id.imageView).performClick()
        waitUntil { movies.list()!!.size == 1 }
        // 300 ms after replay's file arrives, the player must still show the original clip,
        // because cinema has been picked since.
        settle(300)
        val replay = movies.listFiles()!!.single().path
        assertEquals(clip, playing(fragment))

        waitUntil { downloadVisible(fragment) }
        val cinema = movies.listFiles()!!.map { it.path }.single { it != replay }
        // The later file, cinema's, is the one played.
        assertEquals(cinema, playing(fragment))
    }

    @Test
    fun aResultThatCantBeStoredGivesTheError() {
        grant()
        media.addVideo(clip(), 4_000)
        // The app's Movies folder can't be written.
        movies.apply { delete() }.writeText("")
        openFirst(1)
        styleCell("replay").findViewById<View>(R.id.imageView).performClick()
        waitUntil { latestToast() == string(R.string.error_try_again) }
    }

    @Test
    fun aFailedUploadIsTriedAgainWhenAStyleIsPicked() {
        grant()
        // The gallery lists the video before its file is there.
        val pending = File(app.filesDir, "clip.mp4")
        // The row points at a path that holds no file yet, so the first upload fails.
        media.addVideo(pending.path, 4_000)
        val fragment = openFirst(1)
        waitUntil { latestToast() == string(R.string.error_try_again) }
        // Writes the file at the same path before the style is picked.
        clip()
        styleCell("replay").findViewById<View>(R.id.imageView).performClick()
        waitUntil { downloadVisible(fragment) }
    }
}
