package com.lanvora.deepart.presentation

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.lanvora.deepart.R
import com.lanvora.deepart.presentation.media.MediaFragment
import java.io.File

class MainPagerAdapter(private val context: Context, private val fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    companion object {
        private const val POSITION_PHOTOS = 0
        private const val POSITION_VIDEOS = 1
        private const val COUNT = 2
    }

    override fun getCount() = COUNT

    /**
     * Each page fragment is built once and reused, so the callbacks below reach the instances
     * getItem returned. A page that the fragment manager restored (after rotation or process
     * restore, without getItem) is taken as it is.
     */
    private val photosFragment by lazy { restoredPage(POSITION_PHOTOS) ?: MediaFragment.newInstance(true) }
    private val videosFragment by lazy { restoredPage(POSITION_VIDEOS) ?: MediaFragment.newInstance(false) }

    // FragmentPagerAdapter's tag for a page of the pager in fr_main.
    private fun restoredPage(position: Int) =
        fragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$position") as? MediaFragment

    /**
     * Only positions 0 and 1 are valid; others throw.
     */
    override fun getItem(position: Int): MediaFragment {
        return when (position) {
            POSITION_PHOTOS -> photosFragment
            POSITION_VIDEOS -> videosFragment
            else -> throw IllegalArgumentException("Wrong position")
        }
    }

    override fun getPageTitle(position: Int): CharSequence = when (position) {
        POSITION_PHOTOS -> context.getString(R.string.photo)
        POSITION_VIDEOS -> context.getString(R.string.video)
        else -> throw IllegalStateException("Wrong position")
    }

    fun onGotStoragePermission() {
        photosFragment.getMedia()
        videosFragment.getMedia()
    }

    fun onVideoRecorded(file: File) {
        videosFragment.onVideoRecorded(file)
    }

    fun openCamera(currentItem: Int) {
        // currentItem outside 0..1 throws in getItem.
        val fragment = getItem(currentItem)
        fragment.openCamera()
    }
}
