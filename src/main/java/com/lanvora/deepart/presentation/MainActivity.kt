/*
 * Hosts the screen stack: it starts billing, puts MainFragment in the container on a fresh start,
 * and routes callbacks from the media pages and the camera. A chosen photo or video opens the
 * matching stylize fragment, and takeVideo opens CameraFragment; both go on the back stack, so
 * Back returns to the pager.
 */
package com.lanvora.deepart.presentation

import android.os.Bundle
import com.lanvora.deepart.R
import com.lanvora.deepart.presentation.base.BaseActivity
import com.lanvora.deepart.presentation.media.MediaFragment
import com.lanvora.deepart.presentation.media.stylize.ImageStylizeFragment
import com.lanvora.deepart.presentation.media.stylize.video.VideoStylizeFragment
import com.lanvora.deepart.presentation.media.video.CameraFragment
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import java.io.File

class MainActivity : BaseActivity(),
    MediaFragment.MediaCallback,
    CameraFragment.VideoFileCallback {
    private val viewModel by viewModel<MainViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        viewModel.billingService.initialize(this)

        // On recreation the fragment manager restores MainFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            replaceFragment(MainFragment(), R.id.container)
        }

        viewModel.init()
    }

    override fun onGotStoragePermission() {
        // Only the top fragment in the container is checked, so the permission is dropped while a
        // stylize or camera fragment covers MainFragment.
        val fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is MainFragment) {
            fragment.onGotStoragePermission()
        }
    }

    override fun onMediaChosen(image: Boolean, path: String) {
        Timber.d("onMediaChosen $path")
        addFragment(
            fragment = if (image) {
                ImageStylizeFragment.newInstance(path)
            } else {
                VideoStylizeFragment.newInstance(path)
            },
            containerViewId = R.id.container,
            addToBackStack = true
        )
    }

    override fun takeVideo() {
        addFragment(
            fragment = CameraFragment(),
            containerViewId = R.id.container,
            addToBackStack = true
        )
    }

    override fun onVideoRecorded(file: File) {
        val fragment = supportFragmentManager.findFragmentByTag(MainFragment::class.java.name)
        // Removes the camera fragment pushed by takeVideo; MainFragment is looked up before the
        // pop.
        supportFragmentManager.popBackStack()
        if (fragment is MainFragment) {
            fragment.onVideoRecorded(file)
        }
    }
}
