/*
 * Runs server-side stylizing of one chosen video. Setting filePath uploads the file.
 * stylize(style) then asks the server for a styled copy of the uploaded media. checkMedia polls
 * every VIDEOS_CHECK_DELAY milliseconds until the server reports it finished, and downloadFile
 * then fetches the result. styleStateMap keeps each style's progress and local path, so going back
 * to a style reuses work that is running or done. Only the selected style's outcome is written to
 * stylizeStateData and currentVideoUri. If stylize runs before the upload ends, it records
 * MEDIA_UPLOADING, and the upload's success stylizes whatever style is current by then.
 */
package com.lanvora.deepart.presentation.media.stylize.video

import androidx.lifecycle.MutableLiveData
import com.lanvora.deepart.billing.BillingService
import com.lanvora.deepart.data.model.ResultMediaData
import com.lanvora.deepart.data.model.ResultState
import com.lanvora.deepart.domain.Lce
import com.lanvora.deepart.domain.MediaInteractor
import com.lanvora.deepart.domain.model.MediaType
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.presentation.media.stylize.BaseMediaStylizeViewModel
import com.crashlytics.android.Crashlytics
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

class VideoStylizeViewModel(
    private val mediaInteractor: MediaInteractor,
    billingService: BillingService
) : BaseMediaStylizeViewModel(billingService) {
    private var stylesRelay = mediaInteractor.stylesRelay
    /**
     * Holds per-style progress and result paths. A style missing from this map gets no state
     * updates, because every write goes through a safe call.
     */
    private var styleStateMap = HashMap<Style, ResultMediaData>()

    private var mediaIdData = MutableLiveData<Lce<String>>()

    var videosStylesState = MutableLiveData<List<Style>>()
    var currentStyle = MutableLiveData<Style>()

    var stylizeStateData = MutableLiveData<ResultState>()
    var currentVideoUri = MutableLiveData<String>()

    /**
     * Shows the source video first, then stores the path, then uploads. The field must be set
     * before uploadMedia, which reads filePath with !!.
     */
    var filePath: String? = null
        set(value) {
            currentVideoUri.value = value
            field = value
            uploadMedia()
        }

    var videoSavedRelay = MutableLiveData<Lce<Any>>()

    private val videoResultName: String?
        get() = styleStateMap[currentStyle.value]?.stylizedVideoName

    private val mediaId: String?
        get() {
            // This is non-null only after a successful upload. Loading, Error and an unset value
            // all give null.
            return (mediaIdData.value as? Lce.Success<String>)?.data
        }

    val videoResultUri: String?
        get() = styleStateMap[currentStyle.value]?.stylizedVideoPath

    init {
        connect(
            stylesRelay
                .subscribe {
                    // Every emission resets each listed style to NOT_STARTED, which drops any
                    // earlier result path for that style.
                    it.forEach { style ->
                        styleStateMap[style] =
                            ResultMediaData(style, ResultState.NOT_STARTED)
                    }
                    Timber.d("styles $it")

                    val styles = it.filter { style -> style.mediaType == MediaType.VIDEO }
                    initAvailableStyles(styles)
                    videosStylesState.value = styles
                })
        stylizeStateData.value = null
    }

    private fun uploadMedia() {
        Timber.d("filePath!! $filePath")
        // While an upload is in flight, later calls return without starting a second one.
        if (mediaIdData.value == Lce.Loading)
            return

        mediaIdData.value = Lce.Loading
        connect(
            mediaInteractor.uploadMedia(filePath!!, MediaType.VIDEO)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mediaIdData.value = Lce.Success(it)
                    // A style picked while the upload was running is stylized now.
                    currentStyle.value?.run {
                        stylize(this)
                    }
                }, { throwable ->
                    Timber.e(throwable)
                    Crashlytics.logException(throwable)
                    mediaIdData.value = Lce.Error()
                    stylizeStateData.value = ResultState.ERROR
                })
        )
    }


    fun stylize(style: Style) {
        currentStyle.value = style
        if (mediaId == null) {
            stylizeStateData.value = ResultState.MEDIA_UPLOADING
            // A failed upload is tried again; its success stylizes this style.
            if (mediaIdData.value is Lce.Error) uploadMedia()
            return
        }
        Timber.d("stylizeStateMap $styleStateMap")
        Timber.d("stylizeStateMap[style] ${styleStateMap[style]}")
        when {
            // A running request is only reported, not repeated. A finished one replays its cached
            // path. NOT_STARTED and ERROR both lead to a new request.
            styleStateMap[style]?.state == ResultState.STARTED -> {
                stylizeStateData.value = ResultState.STARTED
                return@stylize
            }

            styleStateMap[style]?.state == ResultState.SUCCESS -> {
                stylizeStateData.value = ResultState.SUCCESS
                currentVideoUri.value = styleStateMap[style]?.stylizedVideoPath
                return@stylize
            }
            else -> {
                styleStateMap[style]?.state = ResultState.STARTED
                stylizeStateData.value = ResultState.STARTED

                connect(
                    mediaInteractor.stylize(mediaId!!, style)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            checkMedia(style, it)
                        }, { throwable ->
                            Timber.e(throwable)
                            Crashlytics.log("style $style, isPhotos false, filePath $filePath")
                            Crashlytics.logException(throwable)

                            // A failure for a style the user has already left must not replace the
                            // status of the style on screen.
                            if (currentStyle.value == style) {
                                stylizeStateData.value = ResultState.ERROR
                            }
                            styleStateMap[style]?.state = ResultState.ERROR
                        })
                )
            }
        }
    }

    /**
     * A finished reply with a location starts the download. An unfinished reply, or a failed
     * check, schedules another check. A finished reply without a location ends polling with the
     * style still in STARTED.
     */
    private fun checkMedia(style: Style, stylizedMediaId: String) {
        connect(
            mediaInteractor.checkMediaReady(stylizedMediaId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    Timber.d("response $response")
                    if (response.finished == true) {
                        response.location?.let { url ->
                            downloadFile(url, style, stylizedMediaId)
                        }
                    } else {
                        handleCheckResult(style, stylizedMediaId)
                    }
                }, { throwable ->
                    Timber.e(throwable)
                    Crashlytics.logException(throwable)
                    handleCheckResult(style, stylizedMediaId)
                })
        )
    }

    private fun handleCheckResult(style: Style, stylizedMediaId: String) {
        // delay emits on RxJava's computation scheduler. checkMedia switches back to the main
        // thread itself before it touches any state.
        connect(
            Observable.just("")
                .delay(VIDEOS_CHECK_DELAY, TimeUnit.MILLISECONDS)
                .subscribe({
                    checkMedia(style, stylizedMediaId)
                }, {
                    Timber.e(it)
                })
        )
    }


    private fun downloadFile(url: String, style: Style, stylizedMediaId: String) {
        connect(mediaInteractor.downloadVideo(url, stylizedMediaId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                styleStateMap[style]?.state = ResultState.SUCCESS
                styleStateMap[style]?.stylizedVideoPath = it
                // saveVideoToGallery reads this name through videoResultName.
                styleStateMap[style]?.stylizedVideoName = "$stylizedMediaId.mp4"

                // Only the selected style's result is played.
                if (currentStyle.value == style) {
                    currentVideoUri.value = it
                    stylizeStateData.value = ResultState.SUCCESS
                }
            }, {
                Timber.e(it)
                if (currentStyle.value == style) {
                    stylizeStateData.value = ResultState.ERROR
                }
                styleStateMap[style]?.state = ResultState.ERROR
            }))
    }

    /**
     * Call this only after the current style's download has succeeded. Otherwise videoResultUri or
     * videoResultName is null, and the !! throws a NullPointerException.
     */
    fun saveVideoToGallery() {
        Timber.d("saveVideoToGallery filePath $videoResultUri")
        connect(
            mediaInteractor.saveVideoToGallery(videoResultUri!!, videoResultName!!)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Only success is reported here. A failed save is logged and leaves
                    // videoSavedRelay unchanged.
                    videoSavedRelay.value = Lce.Success(Any())
                }, {
                    Timber.e(it)
                })
        )
    }

    companion object {
        /**
         * 3000 ms, so the server is checked about every three seconds per style being polled.
         */
        private const val VIDEOS_CHECK_DELAY = 3000L
    }
}
