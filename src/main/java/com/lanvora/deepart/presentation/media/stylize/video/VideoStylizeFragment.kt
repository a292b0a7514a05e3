/*
 * Shows a stylized video result: the fragment observes view model data for the style list, stylize
 * progress, selected style, result video URI and gallery-save events, and routes each to the
 * styles list, progress bar, download button or video player. When a URI arrives, showMedia builds
 * an ExoPlayer on first use or re-prepares the existing one. The player reports the video's pixel
 * size, setVideoSize fits the TextureView to the screen's aspect ratio, and a layout listener then
 * shifts it vertically. Playback pauses in onStop, resumes in onStart, and the player is released
 * with the view.
 */
package com.lanvora.deepart.presentation.media.stylize.video

import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.TextureView
import android.view.View
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.lanvora.deepart.R
import com.lanvora.deepart.data.model.ResultState
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.ext.screenHeight
import com.lanvora.deepart.ext.screenWidth
import com.lanvora.deepart.ext.showToast
import com.lanvora.deepart.ext.visibleOrGone
import com.lanvora.deepart.presentation.media.stylize.BaseMediaStylizeFragment
import com.lanvora.deepart.presentation.media.stylize.StyleDiffCallback
import com.lanvora.deepart.presentation.media.stylize.StylesAdapter
import com.lanvora.deepart.util.MainToolbar
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class VideoStylizeFragment : BaseMediaStylizeFragment() {

    override val viewModel: VideoStylizeViewModel by viewModel()
    override val layoutId: Int = R.layout.fr_video_result

    /**
     * Created in initVideoPlayer and reset to null in onDestroyView, so every use is null-checked.
     */
    private var videoPlayer: SimpleExoPlayer? = null

    /**
     * Last TextureView size the listener acted on; a layout pass that leaves the size unchanged
     * does nothing.
     */
    var videoViewSize: Size? = null
    /**
     * Lazy so the same instance is both added in setVideoSize and removed here, since removing
     * needs the identical reference. It removes itself after one size change, so it runs once per
     * call of setVideoSize.
     */
    internal val videoSizeChangeListener: View.OnLayoutChangeListener by lazy {
        View.OnLayoutChangeListener { _, _, _, right, bottom, _, _, _, _ ->
            requireView().findViewById<TextureView>(R.id.video)?.let {
                val size = Size(it.width, it.height)
                if (size != videoViewSize) {
                    videoViewSize = size
                    requireView().findViewById<TextureView>(R.id.video)
                        ?.removeOnLayoutChangeListener(videoSizeChangeListener)

                    val stylesDown = requireView().findViewById<RecyclerView>(R.id.stylesRecyclerView).top
                    val videoDown = requireView().findViewById<TextureView>(R.id.video).bottom
                    val videoTop = requireView().findViewById<TextureView>(R.id.video).top
                    val toolbarDown = requireView().findViewById<MainToolbar>(R.id.toolbar).bottom

                    // Example: styles top 1500, video bottom 1300 gives 200 free below; video top
                    // 300, toolbar bottom 200 gives 100 free above. The shift is (200 - 100) / 2 =
                    // 50 down, leaving 150 on each side.
                    val notUsedDownPx = stylesDown - videoDown
                    val notUsedTopPx = videoTop - toolbarDown

                    // Centre the video vertically between the toolbar and the styles list
                    if (notUsedTopPx > 0 && notUsedDownPx > 0) {
                        // Skipped when either gap is zero or negative, i.e. when the video touches
                        // or overlaps the toolbar or styles list.
                        requireView().findViewById<TextureView>(R.id.video).translationY = (notUsedDownPx - notUsedTopPx) / 2f
                    }
                }
            } ?: run {
                // No TextureView found: the size is cleared so the next call measures afresh.
                videoViewSize = null
                requireView().findViewById<TextureView>(R.id.video)
                    ?.removeOnLayoutChangeListener(videoSizeChangeListener)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set before super.onViewCreated so the field holds the recycler by the time the base
        // class's setup runs.
        stylesRecycler = requireView().findViewById(R.id.stylesRecyclerView)
        super.onViewCreated(view, savedInstanceState)

        // The styles list is rebuilt each time the view model emits a new list.
        viewModel.videosStylesState.observe(viewLifecycleOwner, Observer {
            initStylesRecycler(it)
        })

        setToolbar(R.string.styles)

        viewModel.stylizeStateData.observe(viewLifecycleOwner, Observer { state ->
            setDownloadVisible(false)
            Timber.d("state $state")
            when (state) {
                ResultState.NOT_STARTED -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibleOrGone(false)
                }
                ResultState.MEDIA_UPLOADING,
                ResultState.STARTED -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibleOrGone(true)
                }
                ResultState.SUCCESS -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibleOrGone(false)
                    setDownloadVisible(true)
                }
                ResultState.ERROR -> {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibleOrGone(false)
                    showError()
                }
            }
        })

        // The diff compares the adapter's previous currentStyle with the new one, so the old value
        // is captured in the callback before the adapter field is overwritten.
        viewModel.currentStyle.observe(viewLifecycleOwner, Observer { style ->
            (stylesRecycler.adapter as? StylesAdapter)?.let { adapter ->
                val diffCallback =
                    StyleDiffCallback(adapter.items, style, adapter.currentStyle)
                adapter.currentStyle = style
                // DiffUtil runs on the computation scheduler; the updates are dispatched to the
                // adapter on the main thread.
                Observable.just(diffCallback)
                    .map { DiffUtil.calculateDiff(it) }
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { result -> result.dispatchUpdatesTo(adapter) },
                        Timber::e
                    )
            }
        })

        viewModel.currentVideoUri.observe(viewLifecycleOwner, Observer {
            showMedia(it)
        })

        // Path put into the arguments by newInstance; null if the fragment was created without
        // them.
        viewModel.filePath = arguments?.getString(KEY_FILEPATH)

        viewModel.videoSavedRelay.observe(viewLifecycleOwner, Observer {
            requireContext().showToast(R.string.video_loaded_to_gallery)
        })
    }

    /**
     * Completion is reported through videoSavedRelay, which shows the gallery toast.
     */
    override fun download() {
        viewModel.saveVideoToGallery()
    }

    override fun stylizeMedia(style: Style) {
        viewModel.stylize(style)
    }

    private fun showMedia(mediaResultUrl: String?, playWhenReady: Boolean = true) {
        Timber.d("showMedia $mediaResultUrl")
        // A null URI leaves the current player and video unchanged.
        mediaResultUrl?.let { url ->
            if (videoPlayer == null) {
                initVideoPlayer(url, playWhenReady)
            } else {
                videoPlayer?.run {
                    // Reuse keeps the attached TextureView and listeners; only the media source
                    // changes.
                    prepare(getVideoSource(url))
                    setPlayWhenReady(playWhenReady)
                }

            }
        }
    }

    override fun onStart() {
        super.onStart()
        // No effect before the first video arrives, because the player does not exist yet.
        videoPlayer?.setPlayWhenReady(true)
    }

    override fun onStop() {
        // Playback pauses while the fragment is not visible and resumes in onStart. The player is
        // released with the view it plays on; a new view gets a new player.
        videoPlayer?.setPlayWhenReady(false)
        super.onStop()
    }

    override fun onDestroyView() {
        // Released and nulled so that a recreated view gets a new player via showMedia.
        videoPlayer?.release()
        videoPlayer = null
        super.onDestroyView()
    }

    private fun initVideoPlayer(url: String, playWhenReady: Boolean) {
        videoPlayer = SimpleExoPlayer.Builder(requireContext()).build()
        val video =
            requireView().findViewById<TextureView>(R.id.video)

        // The source is prepared, then the TextureView attached; playback is muted and repeats the
        // whole video in a loop.
        videoPlayer!!.apply {
            prepare(getVideoSource(url))
            setVideoTextureView(video)
            addListener(object : Player.EventListener {
                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int
                ) {
                }
            })
            // Each reported size resizes the view and re-arms the centering listener through
            // setVideoSize.
            addVideoListener(object : VideoListener {
                override fun onVideoSizeChanged(
                    width: Int,
                    height: Int,
                    unappliedRotationDegrees: Int,
                    pixelWidthHeightRatio: Float
                ) {
                    Timber.d("onVideoSizeChanged width $width, height $height, screenWidth ${requireContext().screenWidth}")
                    setVideoSize(width, height)
                }
            })
            volume = 0f
            repeatMode = Player.REPEAT_MODE_ALL
            setPlayWhenReady(playWhenReady)
        }
        // Tapping the video toggles between playing and paused.
        video.setOnClickListener {
            videoPlayer?.let { videoPlayer ->
                videoPlayer.setPlayWhenReady(!videoPlayer.playWhenReady)
            }
        }
    }

    private fun getVideoSource(url: String): MediaSource {
        // The user agent is built from the application info name; the same factory serves each URL
        // passed to showMedia.
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(
            requireContext(),
            Util.getUserAgent(requireContext(), requireContext().applicationInfo.name)
        )
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(url))
    }

    private fun setVideoSize(videoWidth: Int, videoHeight: Int) {
        // Fits the video inside the screen keeping its aspect. Example: 1920x1080 video (1.78) on
        // a 1080x2340 screen (0.46) is wider, so width 1080 and height 1080 / 1.78 = 607. A
        // 1080x2400 video (0.45) is narrower, so height 2340 and width 0.45 * 2340 = 1053.
        val imageProportion: Float = videoWidth.toFloat() / videoHeight.toFloat()
        val screenWidth = requireContext().screenWidth
        val screenHeight = requireContext().screenHeight
        val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()
        val lp = requireView().findViewById<TextureView>(R.id.video).layoutParams

        if (imageProportion > screenProportion) {
            lp.width = screenWidth
            lp.height = (screenWidth.toFloat() / imageProportion).toInt()
        } else {
            lp.width = (imageProportion * screenHeight.toFloat()).toInt()
            lp.height = screenHeight
        }
        requireView().findViewById<TextureView>(R.id.video).layoutParams = lp
        // Added after the new layout params so the centering in videoSizeChangeListener runs on
        // the resized view.
        requireView().findViewById<TextureView>(R.id.video).addOnLayoutChangeListener(videoSizeChangeListener)
    }

    companion object {
        private const val KEY_FILEPATH = "KEY_FILEPATH"

        /**
         * The path is stored under KEY_FILEPATH and read into viewModel.filePath in onViewCreated.
         */
        fun newInstance(path: String) =
            VideoStylizeFragment().apply {
                arguments = bundleOf(
                    KEY_FILEPATH to path
                )
            }
    }
}
