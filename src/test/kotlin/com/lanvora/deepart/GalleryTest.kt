/*
 * Tests the gallery's two tabs as they are fed from the media fake's rows: the grid layout, the
 * storage permission gate, empty and failing queries, and video durations together with the length
 * limit. Loading finishes later, so the tests wait for adapter counts or toasts rather than
 * checking at once. The last test calls the duration extensions directly, without the UI.
 */
package com.lanvora.deepart

import android.Manifest
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager.widget.ViewPager
import com.lanvora.deepart.domain.model.VideoItem
import com.lanvora.deepart.ext.durationSeconds
import com.lanvora.deepart.ext.getDuration
import com.lanvora.deepart.presentation.media.stylize.BaseMediaStylizeFragment
import com.lanvora.deepart.presentation.media.stylize.video.VideoStylizeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class GalleryTest : AppHarness() {

    /**
     * Writes 10 zero bytes, which is not valid media, so only the file's path and its existence
     * matter; the path is returned for the fake's row.
     */
    private fun addFile(name: String) = File(app.filesDir, name).apply { writeBytes(ByteArray(10)) }.path

    @Test
    fun photosAreListedInThreeColumns() {
        grant()
        listOf("a.jpg", "b.jpg", "c.jpg").forEach { media.addImage(addFile(it)) }
        launch()
        val gallery = gallery(0)
        waitUntil { gallery.adapter!!.itemCount == 3 }
        assertEquals(3, (gallery.layoutManager as GridLayoutManager).spanCount)
    }

    @Test
    fun withoutPermissionTheAppAsksAndOnGrantBothTabsLoad() {
        media.addImage(addFile("a.jpg"))
        media.addVideo(addFile("v.mp4"), 4_000)
        launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.READ_EXTERNAL_STORAGE in request.requestedPermissions)
        // Before the grant nothing is loaded, even though the fake already holds an image.
        assertEquals(0, gallery(0).adapter!!.itemCount)

        grant()
        // A single grant played back through the callback must fill both the Photo and the Video
        // tab.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        waitUntil { gallery(0).adapter!!.itemCount == 1 && gallery(1).adapter!!.itemCount == 1 }
    }

    @Test
    fun noImagesGiveAnEmptyGridAndNoToast() {
        grant()
        launch()
        // settle() lets pending work run, so a toast that would appear late is still caught by
        // assertNull.
        settle()
        assertEquals(0, gallery(0).adapter!!.itemCount)
        assertNull(latestToast())
    }

    @Test
    fun anotherFailureGivesTheErrorToastForTheNetworkState() {
        grant()
        // The failure is set before launch, so the first query throws. The toast then depends on
        // the network state: online gives error_try_again, and after setOnline(false) it gives
        // internet_error.
        media.failure = IllegalArgumentException("MediaStore failed")
        launch()
        waitUntil { latestToast() != null }
        assertEquals(string(R.string.error_try_again), latestToast())

        setOnline(false)
        // Calls onGotStoragePermission directly to run the load again without another permission
        // round.
        activity.onGotStoragePermission()
        waitUntil { latestToast() == string(R.string.internet_error) }
    }

    @Test
    fun videosShowDurationsAndOnlyShortOnesOpen() {
        grant()
        val short = addFile("short.mp4")
        media.addVideo(short, 9_500)
        media.addVideo(addFile("long.mp4"), 65_000)
        launch()
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        waitUntil { gallery(1).adapter!!.itemCount == 2 }
        // The newest row shows first.
        val longCell = galleryCell(1, 0)
        // 65 000 ms is 65 s, which is one minute and five seconds, so the cell shows "01:05"; the
        // 9 500 ms clip shows "00:09" because the seconds are cut, not rounded.
        assertEquals("01:05", longCell.findViewById<TextView>(R.id.duration).text)
        assertEquals("00:09", galleryCell(1, 1).findViewById<TextView>(R.id.duration).text)

        longCell.performClick()
        // The toast is checked right after the click, with no wait, so the length error must be
        // shown synchronously.
        assertEquals(string(R.string.video_length_error), latestToast())

        galleryCell(1, 1).performClick()
        waitUntil { shownFragment() is VideoStylizeFragment }
        // The short clip opens with its exact path under KEY_FILEPATH.
        assertEquals(short, shownFragment()!!.requireArguments().getString(BaseMediaStylizeFragment.KEY_FILEPATH))
    }

    @Test
    fun durationTextAndLengthRule() {
        fun video(ms: Long) = VideoItem(ms)
        // 999 ms cuts down to 0 s, giving "00:00"; 600 000 ms is 600 s, giving "10:00"; 3 725 000
        // ms is 3 725 s, which is 1 h 2 min 5 s, and only then does an hours field appear.
        assertEquals("00:00", video(999).getDuration())
        assertEquals("10:00", video(600_000).getDuration())
        assertEquals("01:02:05", video(3_725_000).getDuration())
        // A video of 10.9 s counts as 10 s, which is still allowed.
        assertEquals(10, video(10_999).durationSeconds)
    }
}
