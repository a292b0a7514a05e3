/*
 * Drives stylizing of one image: assigning filePath uploads it, the returned media id lets stylize
 * request a style, and checkMedia polls each request until the server gives a result URL.
 * Per-style progress lives in styleStateMap, filled from the interactor's styles relay, while
 * stylizeState and mediaResultData report the selected style to the view. A style picked before
 * the upload ends is held in currentStyle and stylized once the id arrives. Network work runs on
 * io threads, and results are handled on the main thread, where all this state is changed.
 */
package com.lanvora.deepart.presentation.media.stylize

import android.graphics.Bitmap

import androidx.lifecycle.MutableLiveData

import com.lanvora.deepart.billing.BillingService
import com.lanvora.deepart.data.model.ResultMediaData
import com.lanvora.deepart.data.model.ResultState
import com.lanvora.deepart.domain.Lce
import com.lanvora.deepart.domain.MediaInteractor
import com.lanvora.deepart.domain.model.MediaType
import com.lanvora.deepart.domain.model.Style
import com.crashlytics.android.Crashlytics
import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

class ImageStylizeViewModel(
  private val mediaInteractor: MediaInteractor,
  billingService: BillingService
) : BaseMediaStylizeViewModel(billingService) {

  companion object {
    private const val IMAGES_CHECK_DELAY = 1000L
  }

  private var stylesRelay: BehaviorRelay<List<Style>>

  /**
   * Each assignment starts an upload of the new path, unless one is already loading.
   */
  var filePath: String? = null
    set(value) {
      field = value
      uploadMedia()
    }
  /**
   * Holds entries only for styles the relay delivered, so the safe calls below do nothing for any
   * other style.
   */
  private var styleStateMap: HashMap<Style, ResultMediaData> = HashMap()
  private var mediaIdData = MutableLiveData<Lce<String>>()
  val mediaResultData = MutableLiveData<ResultMediaData>()

  val currentResultMediaData: ResultMediaData?
    get() = styleStateMap[currentStyle.value]

  var imagesStylesState = MutableLiveData<List<Style>>()
  var currentStyle = MutableLiveData<Style>()

  var stylizeState = MutableLiveData<ResultState>()
  var imageSavedRelay = MutableLiveData<Lce<Any>>()

  /**
   * Non-null only after a successful upload; Loading and Error both give null.
   */
  private val mediaId: String?
    get() = (mediaIdData.value as? Lce.Success)?.data

  /**
   * Empty string when no style is selected or its result URL is not set yet.
   */
  val mediaResultUrlData: String
    get() = styleStateMap[currentStyle.value]?.stylizedImageUrl ?: ""

  init {
    stylesRelay = mediaInteractor.stylesRelay
    // Every emission resets each delivered style to NOT_STARTED, dropping earlier results for it;
    // only IMAGE styles reach initAvailableStyles and the view.
    connect(stylesRelay.subscribe {
      for (style in it) {
        styleStateMap[style] = ResultMediaData(style, ResultState.NOT_STARTED)
      }
      Timber.d("styles $it")

      val imageStyles = it.filter { it.mediaType == MediaType.IMAGE }.toList()

      initAvailableStyles(imageStyles)

      imagesStylesState.value = imageStyles
    })
    stylizeState.value = null
  }

  private fun uploadMedia() {
    Timber.d("filePath!! %s", filePath)
    // A second assignment during an upload stores the new path but does not upload it.
    if (mediaIdData.value == Lce.Loading) return
    mediaIdData.value = Lce.Loading
    connect(
      mediaInteractor.uploadMedia(filePath!!, MediaType.IMAGE)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          Timber.d("mediaId $it")
          mediaIdData.value = Lce.Success(it)
          // Stylizes the style chosen while the upload ran.
          currentStyle.value?.let(this::stylize)
        }, {
          Timber.e(it)
          Crashlytics.logException(it)
          mediaIdData.value = Lce.Error()
          stylizeState.value = ResultState.ERROR
        })
    )
  }

  fun stylize(style: Style) {
    currentStyle.value = style
    if (mediaId == null) {
      stylizeState.value = ResultState.MEDIA_UPLOADING
      // A failed upload is tried again; its success stylizes this style.
      if (mediaIdData.value is Lce.Error) uploadMedia()
      return
    }
    // Checks go in order: no id yet, request in flight, cached result, then a new request.
    if (styleStateMap[style]?.state == ResultState.STARTED) {
      stylizeState.value = ResultState.STARTED
      return
    }
    // A finished style reuses its stored URL with no new request.
    if (styleStateMap[style]?.state == ResultState.SUCCESS) {
      updateResult(style)
      return
    }
    // Marked before the request, so repeated taps stop at the STARTED check above.
    styleStateMap[style]?.state = ResultState.STARTED
    stylizeState.value = ResultState.STARTED

    connect(
      mediaInteractor.stylize(mediaId!!, style)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          // The emitted value is the stylized media id that checkMedia polls.
          checkMedia(style, it)
        }, {
          Timber.e(it)
          Crashlytics.log("style $style, isPhotos true, filePath $filePath")
          Crashlytics.logException(it)
          // Only the selected style shows the error; ERROR matches neither early return above, so
          // selecting the style again sends a new request.
          if (currentStyle.value == style) {
            stylizeState.value = ResultState.ERROR
          }
          styleStateMap[style]?.state = ResultState.ERROR
        })
    )
  }

  // Polls the stylized media with a doubling delay until the server reports it finished.
  private fun checkMedia(style: Style, stylizedMediaId: String) {
    // Set on the main thread and read by the polling thread.
    val finished = AtomicBoolean()

    val disposable = Observable.create<String> {
        // Delays run 1, 2, 4, 8, 16 seconds, so the fifth readiness request goes out 31 seconds
        // after polling starts.
        var delaySeconds = 1
        // Ends once the result is finished or the polling is disposed, by an error or the cleared
        // view model.
        while (!finished.get() && !it.isDisposed) {
          try {
            Thread.sleep(delaySeconds * 1000L)
            Timber.d("Delay $delaySeconds seconds before request")
            delaySeconds *= 2
            it.onNext("")
          } catch (e: InterruptedException) {
          }
        }
      }
      .subscribeOn(Schedulers.io())
      .flatMapSingle {
        mediaInteractor.checkMediaReady(stylizedMediaId)
      }
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe({
        Timber.d("response $it $stylizedMediaId")
        if (it.finished == true) {
          finished.set(true)
          styleStateMap[style]?.let { mediaData ->
            mediaData.state = ResultState.SUCCESS
            // Stored even when another style is selected; choosing this style later shows it
            // through the SUCCESS branch of stylize.
            mediaData.stylizedImageUrl = it.location
          }
          if (currentStyle.value == style) {
            updateResult(style)
          }
        }
      }, {
        Timber.e(it)
        Crashlytics.logException(it)
        // As a failed stylize request: the error shows for the selected style, and the next tap
        // retries.
        if (currentStyle.value == style) {
          stylizeState.value = ResultState.ERROR
        }
        styleStateMap[style]?.state = ResultState.ERROR
      })
    connect(disposable)
}

  private fun handleCheckResult(
    style: Style,
    stylizedMediaId: String
  ) {
    connect(
      Observable.just("")
        .delay(IMAGES_CHECK_DELAY, TimeUnit.MILLISECONDS)
        .subscribe({
          checkMedia(style, stylizedMediaId)
        }, {
          Timber.e(it)
        })
    )
  }

  /**
   * Publishes the style's map entry; with finished false the entry is shown without setting
   * stylizeState to SUCCESS.
   */
  private fun updateResult(
    style: Style,
    finished: Boolean = true
  ) {
    mediaResultData.value = styleStateMap[style]
    Timber.d("mediaResultData.value ${mediaResultData.value}")
    if (finished) {
      stylizeState.value = ResultState.SUCCESS
    }
  }

  /**
   * Failures are only logged, so imageSavedRelay changes only on success.
   */
  fun saveImageToGallery(bitmap: Bitmap) {
    Timber.d("saveImageToGallery filePath $filePath")
    connect(
      mediaInteractor.saveImageToGallery(bitmap, filePath!!)
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({
          Timber.d("result $it")
          imageSavedRelay.value = Lce.Success(Any())
        }, {
          Timber.e(it)
        })
    )
  }
}
