/*
 * Shows a three-column grid of gallery photos or videos, picked by the photos flag in the
 * arguments, and reports the chosen item's path to the host activity through MediaCallback. Media
 * are loaded by MediaViewModel once storage read permission is held and arrive through mediaState;
 * otherwise the permission is requested and a grant is passed on to the host. Camera photos follow
 * a chain: openCamera asks the view model for a file Uri, the photoUriData observer starts the
 * capture intent with it, and onActivityResult reads the saved path back from the view model.
 * Video recording is left to the host, which hands the file to onVideoRecorded.
 */
package com.lanvora.deepart.presentation.media

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.lanvora.deepart.R
import com.lanvora.deepart.domain.Lce
import com.lanvora.deepart.ext.durationSeconds
import com.lanvora.deepart.ext.showToast
import com.lanvora.deepart.ext.visibleOrGone
import com.lanvora.deepart.presentation.base.BaseFragment
import com.lanvora.deepart.util.GridSpacingItemDecoration
import com.lanvora.deepart.util.PermissionUtil
import com.lanvora.deepart.util.SequenceUtil
import kotlinx.android.synthetic.main.fr_media.view.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import java.io.File

class MediaFragment : BaseFragment() {
    override val layoutId: Int = R.layout.fr_media
    private val viewModel: MediaViewModel by viewModel()

    /**
     * Null when the activity does not implement MediaCallback, and every callback call then does
     * nothing.
     */
    private var callback: MediaCallback? = null
    private var adapter: GalleryMediaAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        callback = activity as? MediaCallback
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before initRecyclerView and the mediaState observer, because both read
        // isPhotos; with no arguments the fragment defaults to photos.
        viewModel.isPhotos = arguments?.getBoolean(KEY_PHOTOS) ?: true
        initRecyclerView()
        if (PermissionUtil.hasStorageReadPermissions(requireContext())) {
            getMedia()
        } else {
            // The answer arrives in onRequestPermissionsResult, which does not load media itself
            // but tells the host through onGotStoragePermission.
            PermissionUtil.requestStorageReadPermissions(this, PERMISSION_REQUEST_CODE_READ_STORAGE)
        }
        // Only Success and Error are handled; items are appended to the adapter, and an Error
        // without a message, as for an empty gallery, shows no toast.
        viewModel.mediaState.observe(this, Observer {
            if (it is Lce.Success) {
                adapter?.addItems(it.data)
            } else if (it is Lce.Error) {
                it.message?.let { requireContext().showToast(it) }
            }
        })
        // The progress bar is hidden on every emission and shown again only for Loading.
        viewModel.photoUriData.observe(this, Observer {
            requireView().progressBar.visibleOrGone(false)
            if (it is Lce.Success) {
                startMakingPhoto(it.data)
            } else if (it is Lce.Error) {
                requireContext().showToast(R.string.error_try_again)
            } else if (it is Lce.Loading) {
                requireView().progressBar.visibleOrGone(true)
            }
        })
    }

    /**
     * Public entry point for loading; the fragment itself calls it only when storage permission is
     * already held at view creation.
     */
    fun getMedia() {
        viewModel.getMedia()
    }

    private fun initRecyclerView() {
        requireView().recyclerView.layoutManager = GridLayoutManager(requireContext(), SPAN_COUNT)
        val spacing = requireView().recyclerView.resources.getDimensionPixelSize(R.dimen.gallery_spacing)
        requireView().recyclerView.addItemDecoration(GridSpacingItemDecoration(SPAN_COUNT, spacing, true, TOP_SPACING_MULTIPLIER))
        // The first lambda handles a tapped photo path, the second a tapped video item, which is
        // checked for length before it is reported.
        adapter = GalleryMediaAdapter(requireContext(), viewModel.isPhotos ?: true,
            {
                callback?.onMediaChosen(true, it)
            }, {
                // Videos longer than 10 seconds are rejected
                if (it.durationSeconds > 10) {
                    requireContext().showToast(R.string.video_length_error)
                } else {
                    // A video with no path is reported with an empty path, and a duration of
                    // exactly 10 is still accepted because the check is strictly greater.
                    callback?.onMediaChosen(false, it.path ?: "")
                }
            })
        requireView().recyclerView.adapter = adapter
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE_READ_STORAGE) {
            // The permission is checked again rather than reading grantResults, so a denial simply
            // does nothing.
            if (PermissionUtil.hasStorageReadPermissions(requireContext())) {
                (activity as? MediaCallback)?.onGotStoragePermission()
            }
        } else if (requestCode == PERMISSION_CAMERA) {
            // A grant resumes the openCamera call that asked for it.
            if (PermissionUtil.hasCameraPermissions(requireContext())) {
                openCamera()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_MAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // A cancelled capture, or a null stored path, leaves the host uninformed.
                viewModel.getCameraPhotoPath()?.let {
                    callback?.onMediaChosen(viewModel.isPhotos == true, it)
                }
            }
        }
    }

    fun openCamera() {
        // requireContext would throw while the fragment is detached, so calls made when it is not
        // added are ignored.
        if (!isAdded) return
        if (PermissionUtil.hasCameraPermissions(requireContext())) {
            if (viewModel.isPhotos == true) {
                Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                    takePictureIntent.resolveActivity(requireContext().packageManager)?.also {
                        viewModel.makePhoto()
                    }
                }
            } else {
                // In video mode the host records the clip and later calls onVideoRecorded.
                callback?.takeVideo()
            }
        } else {
            requestPermissions(PermissionUtil.CAMERA_PERMISSIONS, PERMISSION_CAMERA)
        }
    }

    /**
     * EXTRA_OUTPUT makes the camera app write the image to the given Uri, which is why
     * onActivityResult ignores the returned intent and asks the view model for the path.
     */
    private fun startMakingPhoto(uri: Uri) {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        Timber.d("image URI is: $uri")
        startActivityForResult(cameraIntent, REQUEST_CODE_MAKE_PHOTO)
    }

    fun onVideoRecorded(file: File) {
        // The image flag follows the fragment mode, so in video mode it is false.
        callback?.onMediaChosen(viewModel.isPhotos == true, file.absolutePath)
    }

    interface MediaCallback {
        fun onGotStoragePermission()
        fun onMediaChosen(image: Boolean, path: String)
        fun takeVideo()
    }

    companion object {
        private val REQUEST_CODE_MAKE_PHOTO = SequenceUtil.getNextInt()
        private val PERMISSION_REQUEST_CODE_READ_STORAGE = SequenceUtil.getNextInt()
        private val PERMISSION_CAMERA = SequenceUtil.getNextInt()

        private const val KEY_PHOTOS = "KEY_PHOTOS"

        private const val SPAN_COUNT = 3
        private const val TOP_SPACING_MULTIPLIER = 1.5
        /**
         * The flag goes into arguments so it is read back in onViewCreated, including after the
         * fragment is recreated.
         */
        fun newInstance(photos: Boolean) =
            MediaFragment().apply {
                arguments = bundleOf(
                    KEY_PHOTOS to photos
                )
            }
    }
}
