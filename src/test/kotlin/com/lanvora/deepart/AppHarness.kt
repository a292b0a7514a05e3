/*
 * Each test starts with a reset render delay on the shared server, its URL property, the camera
 * feature, a fresh MediaStore and an online network. A test then grants permissions, adds media
 * and launches. It moves the app forward only through idle, waitUntil and settle, which run the
 * main looper in 20 ms steps. After each test, Koin, Glide and BillingClient are reset so no state
 * carries over into the next test.
 */
package com.lanvora.deepart

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.BillingClient
import com.bumptech.glide.Glide
import com.lanvora.deepart.presentation.MainActivity
import com.lanvora.deepart.presentation.MainPagerAdapter
import com.lanvora.deepart.presentation.media.stylize.BaseMediaStylizeFragment
import com.lanvora.deepart.presentation.media.stylize.StylesAdapter
import com.lanvora.deepart.start.DeviceMediaStore
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import styleserver.StyleServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The app as a user runs it: App (Koin), MainActivity and its fragments, against the style server's
 * replacement on loopback. The device's part: a camera, MediaStore, permissions, the network.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A new store is created for every test in setUpDevice.
     */
    lateinit var media: DeviceMediaStore
    /**
     * Set only by launch. Reading activity before launch throws because of lateinit.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun setUpDevice() {
        // The server is shared, so a delay one test sets must be cleared for the next.
        server.renderDelayMs = 0
        System.setProperty("deepart.server.url", server.url)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        media = DeviceMediaStore.install(File(app.filesDir, "gallery"))
        setOnline(true)
    }

    @After
    fun tearDown() {
        // Koin is stopped so the next test's App can start it again.
        stopKoin()
        Glide.tearDown()
        // Clears what a test set on BillingClient, such as billingAvailable or recorded purchases.
        BillingClient.reset()
    }

    /**
     * Grants only storage reading by default. The camera has to be passed explicitly.
     */
    fun grant(vararg permissions: String = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)) =
        shadowOf(app).grantPermissions(*permissions)

    fun setOnline(online: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Online gives the active network wifi capabilities. Offline sets its capabilities to
        // null.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, if (online) capabilities else null)
    }

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Runs the main looper, giving the app's background work and the server time, until done. */
    fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        // done is checked before each round, and the test fails once the deadline passes. If done
        // is already true at the start, only the final idle runs.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            idle()
            Thread.sleep(20)
        }
        idle()
    }

    /** Lets the app run for ms, for what must not happen. */
    fun settle(ms: Long = 500) {
        // Always runs for the full time, so tests can check afterwards that something did not
        // happen.
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Each call moves the looper clock forward 20 ms, running tasks due within that window.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    fun gallery(position: Int): RecyclerView {
        val adapter = activity.findViewById<ViewPager>(R.id.viewPager).adapter as MainPagerAdapter
        return adapter.getItem(position).requireView().findViewById(R.id.recyclerView)
    }

    fun galleryCell(position: Int, index: Int): View {
        val gallery = gallery(position)
        // Waits until the cell is bound and laid out, not merely present in the adapter.
        waitUntil { gallery.findViewHolderForAdapterPosition(index) != null }
        return gallery.findViewHolderForAdapterPosition(index)!!.itemView
    }

    fun shownFragment(): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    fun clickMenu(itemId: Int) {
        val toolbar = shownFragment()!!.requireView().findViewById<Toolbar>(R.id.toolbar)
        // Fails the test unless the menu handled the item.
        assertTrue(toolbar.menu.performIdentifierAction(itemId, 0))
        idle()
    }

    /** A photo on the device: a JPEG of one colour. */
    fun photo(name: String, width: Int, height: Int, rgb: Int): File {
        // Every pixel gets the same colour. The file is written to filesDir, and the caller adds
        // its path to media.
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, rgb)
        return File(app.filesDir, name).also { ImageIO.write(image, "jpg", it) }
    }

    /** Opens the stylize screen of the first photo or video in the gallery, as a tap does. */
    fun openFirst(position: Int): BaseMediaStylizeFragment {
        launch()
        // The page is selected before its first cell is tapped.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = position
        galleryCell(position, 0).performClick()
        waitUntil { shownFragment() is BaseMediaStylizeFragment }
        return shownFragment() as BaseMediaStylizeFragment
    }

    /** The cell of the style with that name, once the style list shows it. */
    fun styleCell(name: String): View {
        val styles = shownFragment()!!.requireView().findViewById<RecyclerView>(R.id.stylesRecyclerView)
        waitUntil { styles.adapter != null }
        // A name not in the list gives index -1. No view holder exists for it, so the next wait
        // times out.
        val index = (styles.adapter as StylesAdapter).items.indexOfFirst { it.name == name }
        waitUntil { styles.findViewHolderForAdapterPosition(index) != null }
        return styles.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /**
     * Null when no toast has been shown.
     */
    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun string(id: Int): String = app.getString(id)

    companion object {
        // Started on first use and shared by every test in the process.
        val server: StyleServer by lazy { StyleServer().start() }
    }
}
