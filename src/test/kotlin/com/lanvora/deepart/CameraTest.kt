/*
 * Tests the main screen's camera menu item (R.id.openCamera) in three flows. The first is a photo
 * taken by an outside capture activity that is registered with Robolectric's package manager. The
 * second is the same item after the activity is recreated. The third is a video recorded in
 * CameraFragment from the second page. Each test answers the permission request by calling
 * onRequestPermissionsResult itself, then uses waitUntil to poll for the started intent or the
 * shown fragment. The checks cover where the file lands (Pictures or Movies under the app's
 * external files folder) and that the stylize screen receives that path under KEY_FILEPATH.
 */
package com.lanvora.deepart

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.lanvora.deepart.presentation.media.stylize.BaseMediaStylizeFragment
import com.lanvora.deepart.presentation.media.stylize.ImageStylizeFragment
import com.lanvora.deepart.presentation.media.stylize.video.VideoStylizeFragment
import com.lanvora.deepart.presentation.media.video.CameraFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.io.File
import java.time.Duration

class CameraTest : AppHarness() {

    @Test
    fun photoAsksForTheCameraThenCapturesIntoTheProviderAndOpensTheStylizeScreen() {
        grant()
        // An activity with a default-category ACTION_IMAGE_CAPTURE filter is added so the capture
        // intent has something to resolve to in the shadow package manager.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("camera.app", "Capture"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName("camera.app", "Capture"),
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        )
        launch()
        clickMenu(R.id.openCamera)
        // The request is read before anything is granted, so its requestCode and permission array
        // can be played back into onRequestPermissionsResult below.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.CAMERA in request.requestedPermissions)

        // The shadow grants CAMERA before the callback, so any check the app makes inside the
        // callback also sees it; 0 is PackageManager.PERMISSION_GRANTED.
        grant(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        var capture: Intent? = null
        // nextStartedActivityForResult pops one entry per call, so "capture ?:" keeps an intent
        // once it is found, and other entries are dropped one per poll.
        waitUntil {
            // Permission requests are started activities too: the capture comes after them.
            capture = capture ?: shadowOf(activity).nextStartedActivityForResult?.intent
                ?.takeIf { it.action == MediaStore.ACTION_IMAGE_CAPTURE }
            capture != null
        }
        // The output must be a content Uri under the app's own provider authority, not a file Uri.
        val output = capture!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.lanvora.deepart.provider", output.authority)

        // The result carries no data intent, as with EXTRA_OUTPUT captures, so the app has to find
        // the file from the Uri it handed out.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        waitUntil { shownFragment() is ImageStylizeFragment }
        val path = shownFragment()!!.requireArguments().getString(BaseMediaStylizeFragment.KEY_FILEPATH)!!
        // The file's folder and name must match the Uri's last segment, which ties the Uri given
        // to the camera to the path passed to the stylize screen.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), File(path).parentFile)
        assertTrue(output.lastPathSegment!! == File(path).name)
    }

    @Test
    fun afterTheActivityComesAgainTheCameraItemReachesTheRestoredPage() {
        grant()
        launch()
        // After recreate() the menu click must still lead to a CAMERA request, which shows the new
        // activity reaches the page restored in its ViewPager.
        controller.recreate()
        idle()
        clickMenu(R.id.openCamera)
        assertTrue(Manifest.permission.CAMERA in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun videoIsRecordedIntoMoviesAndOpensTheStylizeScreen() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // One camera with id "0" and default characteristics is added so that CameraManager lists
        // a device for CameraFragment to open.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        launch()
        // Page 1 is the Video tab, so the camera item opens CameraFragment rather than the photo
        // capture intent.
        activity.findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        clickMenu(R.id.openCamera)
        waitUntil { shownFragment() is CameraFragment }

        val record = shownFragment()!!.requireView().findViewById<Button>(R.id.record)
        record.performClick()
        // The button reading R.string.stop is taken as the sign that recording has started.
        waitUntil { record.text == app.getString(R.string.stop) }
        // The test never taps stop; moving the main looper's clock on by 10 s lets timed work
        // posted there run, and the recording is expected to end by itself within that span.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        waitUntil { shownFragment() is VideoStylizeFragment }
        val path = shownFragment()!!.requireArguments().getString(BaseMediaStylizeFragment.KEY_FILEPATH)!!
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MOVIES), File(path).parentFile)
        // CameraFragment must be gone from the fragment manager, not left beneath the stylize
        // screen.
        assertTrue(activity.supportFragmentManager.fragments.none { it is CameraFragment })
    }
}
