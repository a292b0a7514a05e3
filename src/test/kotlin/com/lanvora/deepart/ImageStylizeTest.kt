/*
 * Drives the photo stylize screen against StyleServer: uploading a shrunk copy, style taps that
 * start server operations, reuse of a result, saving to the gallery, and failures.
 * tapShowsStylized checks the shown bitmap's centre pixel against the server's halfway mix of the
 * photo's colour and the effect's colour. Comparing server.operationCount before and after shows
 * which taps reach the server. Failures come from pointing the deepart.server.url property at a
 * closed port or a stopped server, or from listing a photo before its file exists.
 */
package com.lanvora.deepart

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import com.lanvora.deepart.presentation.media.stylize.ImageStylizeFragment
import com.lanvora.deepart.presentation.media.stylize.ImageStylizeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import styleserver.StyleServer
import java.io.File
import java.net.ServerSocket
import kotlin.math.abs

class ImageStylizeTest : AppHarness() {

    /**
     * Each of these getters reads the shown fragment again on every use, because backing out and
     * reopening a photo puts a new fragment in place.
     */
    private val image get() = shownFragment()!!.requireView().findViewById<ImageView>(R.id.imageView)

    /**
     * A visible download item is taken as the sign that a stylized result is on screen.
     */
    private fun downloadVisible() =
        shownFragment()!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.download).isVisible

    private val progress get() = shownFragment()!!.requireView().findViewById<ProgressBar>(R.id.progressBar)

    /**
     * Taps the effect's style: the image shown is then the photo of that colour with each pixel
     * mixed halfway with the effect's.
     */
    private fun tapShowsStylized(rgb: Int, effectId: String) {
        styleCell(effectId).findViewById<View>(R.id.imageView).performClick()
        waitUntil { downloadVisible() }
        val shown = (image.drawable as BitmapDrawable).bitmap
        val pixel = shown.getPixel(shown.width / 2, shown.height / 2)
        // The server's effect colour is this hash masked to its low 24 bits; the shifts below read
        // only those bits, so the mask makes no difference here.
        val effect = effectId.hashCode()
        listOf(16, 8, 0).forEach { shift ->
            val expected = ((rgb shr shift and 0xFF) + (effect shr shift and 0xFF)) / 2
            // A tolerance under 12 per channel covers JPEG loss and the server halving each
            // channel before adding. For example, red 0x20 (32) mixed with an effect red of 100 is
            // expected near 66.
            assertTrue(abs((pixel shr shift and 0xFF) - expected) < 12)
        }
    }

    @Test
    fun largePhotoIsShrunkWithItsExifAndStylizedByTheServerThenCached() {
        grant()
        val source = photo("big.jpg", 2000, 1500, 0x204080)
        // The source gets a non-default EXIF orientation, which the uploaded copy must keep
        // (checked below).
        ExifInterface(source.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        media.addImage(source.path)
        // Not ready at the first check, one second in: the app keeps polling.
        server.renderDelayMs = 1_500
        openFirst(0)

        // The shrunk copy the app writes before uploading; the test waits until it exists.
        val uploaded = File(app.filesDir, "big_temp0.jpg")
        waitUntil { uploaded.exists() }
        // inJustDecodeBounds reads only the image size, not its pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(uploaded.path, bounds)
        // 2000×1500 is 3 000 000 pixels, which is over the 2 000 000 cap, so the copy must be
        // shrunk while its ratio stays near 1.333; for example, 1632×1224 is 1 997 568 pixels and
        // passes.
        assertTrue(bounds.outWidth * bounds.outHeight <= 2_000_000)
        assertEquals(2000.0 / 1500, bounds.outWidth.toDouble() / bounds.outHeight, 0.01)
        assertEquals("6", ExifInterface(uploaded.path).getAttribute(ExifInterface.TAG_ORIENTATION))

        val operations = server.operationCount
        tapShowsStylized(0x204080, "negative")
        // One tap on a style must start exactly one server operation.
        assertEquals(operations + 1, server.operationCount)

        styleCell("night").findViewById<View>(R.id.imageView).performClick()
        waitUntil { downloadVisible() }
        styleCell("negative").findViewById<View>(R.id.imageView).performClick()
        waitUntil { downloadVisible() }
        // Night adds one operation, and going back to negative adds none, so the earlier result is
        // reused for the same photo and style.
        assertEquals(operations + 2, server.operationCount)
    }

    @Test
    fun downloadSavesTheStylizedImageToTheGallery() {
        grant()
        // 40×30 is far under the cap, so no shrinking happens, and the saved width of 40 shows the
        // full stylized image was stored.
        media.addImage(photo("small.jpg", 40, 30, Color.RED).path)
        openFirst(0)
        styleCell("negative").findViewById<View>(R.id.imageView).performClick()
        waitUntil { downloadVisible() }

        clickMenu(R.id.download)
        waitUntil { latestToast() == string(R.string.image_loaded_to_gallery) }
        val saved = media.rows(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).last()
        val file = File(saved.getAsString(MediaStore.MediaColumns.DATA))
        assertEquals(40, BitmapFactory.decodeFile(file.path).width)
    }

    @Test
    fun uploadTheServerRefusesGivesTheErrorForTheNetworkState() {
        grant()
        // ServerSocket(0) takes a free port and closes it again through use, so connections to
        // that port are refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("deepart.server.url", "http://127.0.0.1:$closedPort/")
        media.addImage(photo("small.jpg", 40, 30, Color.RED).path)
        openFirst(0)
        waitUntil { latestToast() == string(R.string.error_try_again) }
        // After the failure the progress bar must be hidden.
        assertEquals(View.GONE, progress.visibility)

        setOnline(false)
        activity.onBackPressed()
        // Reopening the same photo offline must give internet_error for the same refused upload.
        galleryCell(0, 0).performClick()
        waitUntil { latestToast() == string(R.string.internet_error) }
    }

    @Test
    fun photosOfOneNameInTwoFoldersAreEachUploadedAsThemselves() {
        grant()
        // Two folders hold files with the same name, photo.jpg, in different colours.
        listOf("a", "b").forEach { File(app.filesDir, it).mkdir() }
        media.addImage(photo("a/photo.jpg", 40, 30, Color.RED).path)
        media.addImage(photo("b/photo.jpg", 40, 30, Color.BLUE).path)
        launch()
        // The newest row shows first: a's photo is the second cell.
        listOf(1, 0, 1).forEach { cell ->
            if (shownFragment() is ImageStylizeFragment) activity.onBackPressed()
            // Cells 1, 0, 1 open a's photo, then b's, then a's again. The final stylized colour
            // must be red, so the name shared with b's file does not mix up the uploads.
            galleryCell(0, cell).performClick()
            waitUntil { shownFragment() is ImageStylizeFragment }
        }
        tapShowsStylized(Color.RED, "negative")
    }

    @Test
    fun aFailedUploadIsTriedAgainWhenAStyleIsPicked() {
        grant()
        // The gallery lists the photo before its file can be read.
        media.addImage(File(app.filesDir, "pending.jpg").path)
        openFirst(0)
        waitUntil { latestToast() == string(R.string.error_try_again) }
        // The file is written only after the first upload has failed.
        photo("pending.jpg", 40, 30, Color.RED)
        // Picking a style must upload again and then show a result built from the now-readable red
        // photo.
        tapShowsStylized(Color.RED, "negative")
    }

    @Test
    fun aCheckThatFailsWhilePollingGivesTheErrorAndEndsThePolling() {
        grant()
        // This test uses its own server with a 60 s render delay, so the operation stays pending
        // (202) while the app polls.
        val leaving = StyleServer(renderDelayMs = 60_000).start()
        System.setProperty("deepart.server.url", leaving.url)
        media.addImage(photo("small.jpg", 40, 30, Color.RED).path)
        openFirst(0)
        styleCell("negative").findViewById<View>(R.id.imageView).performClick()
        // The test waits until the operation exists before stopping the server, so the failure
        // happens during polling and not while starting the operation.
        waitUntil { leaving.operationCount == 1 }
        // The server goes away while the app polls it.
        leaving.stop()
        waitUntil { latestToast() == string(R.string.error_try_again) }
        assertEquals(View.GONE, progress.visibility)
        val polling = ImageStylizeViewModel::class.java.name
        // No thread may still have a frame in ImageStylizeViewModel; startsWith also matches
        // nested and lambda classes named with "$".
        waitUntil { Thread.getAllStackTraces().keys.none { thread -> thread.stackTrace.any { it.className.startsWith(polling) } } }
    }
}
