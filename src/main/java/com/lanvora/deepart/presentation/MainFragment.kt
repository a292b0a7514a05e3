/*
 * Builds the two-tab photo and video pager, forwards storage-permission and recorded-video events
 * to its adapter, and offers a camera menu item only on devices that have a camera.
 */
package com.lanvora.deepart.presentation

import android.os.Bundle
import android.view.View
import com.lanvora.deepart.R
import com.lanvora.deepart.ext.hasCamera
import com.lanvora.deepart.presentation.base.BaseFragment
import kotlinx.android.synthetic.main.fr_main.view.*
import timber.log.Timber
import java.io.File

class MainFragment : BaseFragment() {
    override val layoutId = R.layout.fr_main

    /**
     * Null until onViewCreated, so forwarded calls made before then do nothing.
     */
    private var pagerAdapter: MainPagerAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pagerAdapter = MainPagerAdapter(requireContext(), childFragmentManager)
        requireView().viewPager.adapter = pagerAdapter
        // With only two pages, a limit of 2 keeps both pages alive while switching tabs.
        requireView().viewPager.offscreenPageLimit = 2
        requireView().tabLayout.setupWithViewPager(requireView().viewPager)

        initMenu()
    }

    fun onGotStoragePermission() = pagerAdapter?.onGotStoragePermission()

    fun onVideoRecorded(file: File) = pagerAdapter?.onVideoRecorded(file)

    private fun initMenu() {
        val context = requireContext()
        if (context.hasCamera()) {
            activity?.menuInflater?.inflate(R.menu.menu_media, requireView().toolbar.menu)
            requireView().toolbar.setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.openCamera -> {
                        Timber.d("openCamera")
                        // The current tab, 0 for photos or 1 for videos, picks which page starts
                        // the camera.
                        pagerAdapter?.openCamera(requireView().viewPager.currentItem)
                        return@setOnMenuItemClickListener true
                    }
                    else -> return@setOnMenuItemClickListener false
                }
            }
        }
    }
}
