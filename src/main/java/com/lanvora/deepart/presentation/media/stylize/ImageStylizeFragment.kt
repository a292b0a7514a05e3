/*
 * Shows a picked image, lets the user apply a style to it, and switches between the original and
 * the stylized result. The file path comes from the fragment arguments and is stored on the view
 * model. The fragment then observes view model data: the stylize state drives the loading overlay
 * and the download button, the current style drives a diff update of the styles list, and a
 * successful result loads the stylized bitmap. Pressing the image shows the original and releasing
 * it shows the result again. Each time a picture is set, a layout listener re-centers the image
 * vertically.
 */
package com.lanvora.deepart.presentation.media.stylize

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import com.lanvora.deepart.R
import com.lanvora.deepart.data.model.ResultState
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.ext.showToast
import com.lanvora.deepart.ext.visibleOrGone
import com.lanvora.deepart.util.LoadImageUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fr_image_result.*
import kotlinx.android.synthetic.main.fr_image_result.view.*
import org.koin.androidx.viewmodel.ext.android.getViewModel
import timber.log.Timber

class ImageStylizeFragment : BaseMediaStylizeFragment() {

    override val layoutId = R.layout.fr_image_result

    /**
     * Last measured image view size. The layout listener only re-centers when the size differs
     * from this, and it resets this to null when the image view is missing.
     */
    private var imageViewSize: Size? = null

    override val viewModel by lazy { getViewModel<ImageStylizeViewModel>() }

    // Shifts the image so it sits centered between the toolbar and the styles list.
    private val imageSizeChangeListener: View.OnLayoutChangeListener by lazy {
        object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                requireView().imageView?.let {
                    val newSize = Size(imageView.width, imageView.height)
                    if (newSize != imageViewSize) {
                        imageViewSize = newSize
                        // The listener removes itself after it handles a change. That is why
                        // showMedia and showStylizeBitmap add it again every time they set a
                        // picture.
                        requireView().imageView.removeOnLayoutChangeListener(imageSizeChangeListener)
                        val gapAboveImage = requireView().imageView.top - requireView().toolbar.bottom
                        val gapBelowImage =  requireView().stylesRecyclerView.top - requireView().imageView.bottom
                        if (gapAboveImage > 0 && gapBelowImage > 0) {
                            // For example, a gap of 40 above and 100 below gives translationY (100
                            // - 40) / 2 = 30, so both gaps become 70. Nothing moves if either gap
                            // is not positive.
                            requireView().imageView.translationY = (gapBelowImage - gapAboveImage) / 2f
                        }
                    }
                } ?: run {
                    imageViewSize = null
                    requireView().imageView.removeOnLayoutChangeListener(imageSizeChangeListener)
                }
            }
        }
    }

    companion object {

        private const val KEY_FILEPATH = "KEY_FILEPATH"

        fun newInstance(path: String) = ImageStylizeFragment().apply {
            arguments = bundleOf(KEY_FILEPATH to path)
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        stylesRecycler = requireView().stylesRecyclerView
        super.onViewCreated(view, savedInstanceState)
        with(viewModel) {
            imagesStylesState.observe(viewLifecycleOwner, Observer { styles -> initStylesRecycler(styles) })
            setToolbar(R.string.styles)
            stylizeState.observe(viewLifecycleOwner, Observer {
                when (it) {
                    // With a null state, the original image is reloaded and the download button
                    // stays hidden.
                    null -> {
                        setDownloadVisible(false)
                        showMedia()
                    }

                    ResultState.NOT_STARTED -> {
                        hideLoading()
                        setDownloadVisible(false)
                    }
                    ResultState.STARTED -> {
                        showMedia()
                        showLoading()
                        setDownloadVisible(false)
                    }
                    // While uploading, only the loading overlay is turned on. The visibility of
                    // the image and the download button is left as it was.
                    ResultState.MEDIA_UPLOADING -> {
                        showLoading()
                    }
                    ResultState.ERROR -> {
                        hideLoading()
                        setDownloadVisible(false)
                        showError()
                    }
                    else -> {
                    }
                }
            })
            currentStyle.observe(viewLifecycleOwner, Observer { newStyle ->
                (stylesRecycler.adapter as? StylesAdapter)?.let { adapter ->
                    val newStyleList = adapter.items
                    // The previous selection is read before currentStyle is overwritten, so the
                    // diff callback can compare the old and new selected style over the same list.
                    val oldStyle = adapter.currentStyle
                    val diffCallback = StyleDiffCallback(newStyleList, newStyle, oldStyle)
                    adapter.currentStyle = newStyle
                    // The diff is computed on the computation scheduler and its updates are
                    // dispatched to the adapter on the main thread.
                    Observable.just(diffCallback)
                        .map { DiffUtil.calculateDiff(it) }
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { diffResult ->
                                diffResult.dispatchUpdatesTo(adapter)
                            },
                            { Timber.e(it) }
                        )
                }
            })

            mediaResultData.observe(viewLifecycleOwner, Observer {
                if (it?.state == ResultState.SUCCESS) {
                    showStylizedMedia()
                }
            })

            imageSavedRelay.observe(viewLifecycleOwner, Observer {
                requireContext().showToast(R.string.image_loaded_to_gallery)
            })
            // showMedia loads from this path. If the argument is absent, it is null.
            viewModel.filePath = arguments?.getString(KEY_FILEPATH)
            Timber.d("viewModel.filePath ${viewModel.filePath}")
            initImageViewTouchListener()
        }
    }

    /**
     * Fetches the stylized image URL as a bitmap and hands it to the view model to save. The
     * imageSavedRelay observer then shows the toast. An empty string is passed when there is no
     * current result.
     */
    override fun download() {
        LoadImageUtil.getBitmap(
            requireContext(),
            viewModel.currentResultMediaData?.stylizedImageUrl ?: ""
        ) {
            viewModel.saveImageToGallery(it)
        }
    }

    private fun initImageViewTouchListener() {
        imageView.setOnTouchListener { _, motionEvent ->
            if (progressBar.visibility != View.VISIBLE) {
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    showMedia()
                } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                    showStylizedMedia()
                }
            }
            return@setOnTouchListener true
        }
    }

    private fun showStylizedMedia() {
        // The URL is captured before the asynchronous load. The callback compares it with the
        // current URL and drops the bitmap if a newer result replaced it in the meantime.
        val filePath = viewModel.mediaResultUrlData
        viewModel.currentResultMediaData?.let { data ->
            if (data.stylizedImageBitmap != null) {
                showStylizeBitmap(data.stylizedImageBitmap!!)
            } else {
                LoadImageUtil.getBitmap(requireContext(), filePath) {
                    Timber.d("showStylizedMedia")
                    // The isAdded check skips callbacks that arrive after the fragment is no
                    // longer attached.
                    if (isAdded) {
                        if (filePath == viewModel.mediaResultUrlData) {
                            Timber.d("setImageBitmap $filePath")
                            showStylizeBitmap(it)
                            // Caching the bitmap on the result data lets later touch releases show
                            // it without loading it again.
                            data.stylizedImageBitmap = it
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows a stylized bitmap, ends the loading state and enables download. The re-centering
     * listener is re-armed for the new picture.
     */
    fun showStylizeBitmap(bitmap: Bitmap) {
        hideLoading()
        setDownloadVisible(true)
        imageView.setImageBitmap(bitmap)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.addOnLayoutChangeListener(imageSizeChangeListener)
    }

    override fun stylizeMedia(style: Style) {
        viewModel.stylize(style)
    }

    private fun showMedia() {
        LoadImageUtil.loadImage(requireContext(), viewModel.filePath, imageView) {
            Timber.d("showMedia")
            if (isAdded) {
                // A portrait image keeps the layout height. Landscape and square images switch the
                // height to WRAP_CONTENT. All three cases fit the image centered.
                if (it.width < it.height) {
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                } else if (it.width > it.height) {
                    imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                } else if (it.width == it.height) {
                    imageView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                }
                imageView.addOnLayoutChangeListener(imageSizeChangeListener)
            }
        }
    }

    private fun showLoading() {
        progressBar.visibleOrGone(true)
        // The image is dimmed to 20% opacity while loading, and hideLoading restores full opacity.
        imageView.alpha = 0.2f
    }

    private fun hideLoading() {
        progressBar.visibleOrGone(false)
        imageView.alpha = 1f
    }
}
