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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.ServerSocket
import kotlin.math.abs

class ImageStylizeTest : AppHarness() {

    private val image get() = shownFragment()!!.requireView().findViewById<ImageView>(R.id.imageView)

    private fun downloadVisible() =
        shownFragment()!!.requireView().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.download).isVisible

    @Test
    fun largePhotoIsShrunkWithItsExifAndStylizedByTheServerThenCached() {
        grant()
        val source = photo("big.jpg", 2000, 1500, 0x204080)
        ExifInterface(source.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        media.addImage(source.path)
        // Not ready at the first check, one second in: the app keeps polling.
        server.renderDelayMs = 1_500
        openFirst(0)

        val uploaded = File(app.filesDir, "big_temp.jpg")
        waitUntil { uploaded.exists() }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(uploaded.path, bounds)
        assertTrue(bounds.outWidth * bounds.outHeight <= 2_000_000)
        assertEquals(2000.0 / 1500, bounds.outWidth.toDouble() / bounds.outHeight, 0.01)
        assertEquals("6", ExifInterface(uploaded.path).getAttribute(ExifInterface.TAG_ORIENTATION))

        val operations = server.operationCount
        styleCell("negative").findViewById<View>(R.id.imageView).performClick()
        waitUntil { downloadVisible() }
        val shown = (image.drawable as BitmapDrawable).bitmap
        val pixel = shown.getPixel(shown.width / 2, shown.height / 2)
        // The server mixes each pixel halfway with the effect's colour.
        val effect = "negative".hashCode()
        listOf(16, 8, 0).forEach { shift ->
            val expected = ((0x204080 shr shift and 0xFF) + (effect shr shift and 0xFF)) / 2
            assertTrue(abs((pixel shr shift and 0xFF) - expected) < 12)
        }
        assertEquals(operations + 1, server.operationCount)

        styleCell("night").findViewById<View>(R.id.imageView).performClick()
        waitUntil { downloadVisible() }
        styleCell("negative").findViewById<View>(R.id.imageView).performClick()
        waitUntil { downloadVisible() }
        assertEquals(operations + 2, server.operationCount)
    }

    @Test
    fun downloadSavesTheStylizedImageToTheGallery() {
        grant()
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
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("deepart.server.url", "http://127.0.0.1:$closedPort/")
        media.addImage(photo("small.jpg", 40, 30, Color.RED).path)
        openFirst(0)
        waitUntil { latestToast() == string(R.string.error_try_again) }
        val progress = shownFragment()!!.requireView().findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(View.GONE, progress.visibility)

        setOnline(false)
        activity.onBackPressed()
        galleryCell(0, 0).performClick()
        waitUntil { latestToast() == string(R.string.internet_error) }
    }
}
