/*
 * run works in a fixed order. It starts the server and sets its URL property, grants permissions
 * and the camera feature, and fills the MediaStore, all before the activity is built. Then it runs
 * the main looper until styles arrived and every gallery page has items, or 20 s have passed.
 * After that it prints the toolbar, tabs, galleries and styles. main takes the folder from the
 * arguments and runs that single test through JUnitCore, exiting with 0 only if it passed.
 */
package com.lanvora.deepart.start

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.lanvora.deepart.R
import com.lanvora.deepart.domain.MediaInteractor
import com.lanvora.deepart.presentation.MainActivity
import com.lanvora.deepart.presentation.MainPagerAdapter
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import styleserver.StyleServer
import java.io.File
import java.nio.ByteBuffer
import kotlin.system.exitProcess

/**
 * The app's start here, with Robolectric as its host (run by build/start.sh FOLDER): starts the
 * style server's replacement on loopback, App and the launcher activity, grants what a user would
 * grant, gives MediaStore the images and videos of FOLDER, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        // The URL is set as a system property before the activity and its dependencies are
        // created.
        val server = StyleServer().start()
        System.setProperty("deepart.server.url", server.url)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        val store = DeviceMediaStore.install(File(app.filesDir, "gallery"))
        // Files are added in sorted order, so their MediaStore ids follow the names. Extensions
        // are compared in lower case, and any other files are skipped. A missing folder makes
        // listFiles return null, and the !! throws.
        File(System.getProperty("deepart.media.folder")).listFiles()!!.sorted().forEach {
            when (it.extension.lowercase()) {
                "jpg", "jpeg", "png" -> store.addImage(it.path)
                "mp4" -> store.addVideo(it.path, mp4DurationMs(it))
            }
        }

        // setup() takes the activity through create, start and resume, so the pager's fragments
        // have views.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val adapter = pager.adapter as MainPagerAdapter
        // requireView throws for any page whose fragment has no view yet.
        val galleries = (0 until adapter.count).map {
            adapter.getItem(it).requireView().findViewById<RecyclerView>(R.id.recyclerView)
        }
        val interactor = GlobalContext.get().get<MediaInteractor>()
        // When the deadline passes, the loop simply ends and the printout shows whatever has
        // loaded. Each round runs the pending main-looper tasks, then sleeps so background threads
        // and the server can progress.
        val deadline = System.currentTimeMillis() + WAIT_MS
        while (System.currentTimeMillis() < deadline &&
            (interactor.stylesRelay.value == null || galleries.any { it.adapter!!.itemCount == 0 })
        ) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // One last idle delivers anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle()

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        println("Toolbar items: " + (0 until toolbar.menu.size()).joinToString { toolbar.menu.getItem(it).title })
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text!! })
        galleries.forEachIndexed { index, gallery ->
            val cells = (0 until gallery.childCount).map { gallery.getChildAt(it) }
            // Durations are printed only for the second page, and only for cells that are laid
            // out, which can be fewer than the item count. On other pages takeIf gives null, which
            // orEmpty turns into an empty string.
            println("${adapter.getPageTitle(index)} gallery: ${gallery.adapter!!.itemCount} items" +
                cells.mapNotNull { it.findViewById<TextView?>(R.id.duration)?.text }.joinToString(", ", " (", ")")
                    .takeIf { index == 1 }.orEmpty())
        }
        println("Styles from the style server: " +
            interactor.stylesRelay.value.orEmpty().joinToString { "${it.name} (${it.mediaType.value}${if (it.paid) ", paid" else ""})" })
        server.stop()
    }

    /** The duration that an mp4's movie header gives, as MediaStore would list it. */
    private fun mp4DurationMs(file: File): Long {
        // The bytes are read as ISO-8859-1, one char per byte, so the index of "mvhd" is also its
        // byte offset.
        val bytes = file.readBytes()
        val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd")
        if (at < 0) return 0
        val buffer = ByteBuffer.wrap(bytes)
        // The byte after "mvhd" is the header version. Version 1 uses 64-bit times, which moves
        // the timescale to +24 and makes the duration a 64-bit value at +28. Version 0 has the
        // timescale at +16 and a 32-bit duration at +20. A duration of 90000 at a timescale of
        // 30000 gives 3000 ms.
        return if (bytes[at + 4].toInt() == 1) {
            buffer.getLong(at + 28) * 1000 / buffer.getInt(at + 24)
        } else {
            buffer.getInt(at + 20).toLong() * 1000 / buffer.getInt(at + 16)
        }
    }

    companion object {
        private const val WAIT_MS = 20_000L

        @JvmStatic
        fun main(args: Array<String>) {
            // Without an argument, error throws with the usage text before anything runs.
            System.setProperty("deepart.media.folder", args.firstOrNull() ?: error("usage: build/start.sh FOLDER"))
            val result = JUnitCore().run(Request.method(Start::class.java, "run"))
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
