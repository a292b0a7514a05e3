/*
 * Loads lists of gallery images or videos from MediaInteractor on the IO scheduler and publishes
 * them as Lce states on main-thread LiveData, one stream per kind, with mediaState returning the
 * stream that matches isPhotos. makePhoto creates the camera target file off the main thread and
 * publishes its Uri through photoUriData. Each subscription is handed to connect from
 * BaseViewModel. Failures other than an empty gallery are logged to Crashlytics and turned into a
 * message that depends on network connectivity.
 */
package com.lanvora.deepart.presentation.media

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.lanvora.deepart.R
import com.lanvora.deepart.domain.Lce
import com.lanvora.deepart.domain.MediaInteractor
import com.lanvora.deepart.domain.NoImagesFoundException
import com.lanvora.deepart.domain.NoVideosFoundException
import com.lanvora.deepart.domain.model.MediaItem
import com.lanvora.deepart.domain.repo.IResourcesRepo
import com.lanvora.deepart.ext.isNetworkConnected
import com.lanvora.deepart.presentation.base.BaseViewModel
import com.crashlytics.android.Crashlytics
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class MediaViewModel(
    private val mediaInteractor: MediaInteractor,
    private val resourcesRepo: IResourcesRepo
) : BaseViewModel() {

    /**
     * Set by the fragment from its arguments; while null, getMedia and mediaState both treat it as
     * video mode.
     */
    var isPhotos: Boolean? = null
    private var imagesState: MutableLiveData<Lce<List<MediaItem>>> =
        MutableLiveData()
    private var videosState: MutableLiveData<Lce<List<MediaItem>>> =
        MutableLiveData()

    /**
     * A getter, so the LiveData returned follows isPhotos at the moment of the call; observers
     * must subscribe after isPhotos is set.
     */
    val mediaState get() = if (isPhotos == true) imagesState else videosState
    val photoUriData = MutableLiveData<Lce<Uri>>()

    init {
        // Only the image stream starts in Loading; the video stream has no value until loadVideos
        // finishes.
        imagesState.value = Lce.Loading
    }

    fun getCameraPhotoPath(): String? {
        return mediaInteractor.getCameraPhotoPath()
    }

    fun getMedia() {
        if (isPhotos == true) {
            loadImages()
        } else {
            loadVideos()
        }
    }

    private fun loadImages() {
        Timber.d("loadImages")
        connect(
            mediaInteractor.getImages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    imagesState.value = Lce.Success(it)
                }, {
                    Timber.e(it)
                    // An empty gallery yields an Error with no message, so the fragment shows no
                    // toast for it.
                    when (it) {
                        is NoImagesFoundException -> imagesState.value =
                            Lce.Error()
                        else -> {
                            Crashlytics.logException(it)
                            imagesState.value =
                                Lce.Error(
                                    getErrorMessage()
                                )
                        }
                    }
                })
        )
    }

    private fun loadVideos() {
        Timber.d("loadVideos")
        connect(
            mediaInteractor.getVideos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    videosState.value = Lce.Success(it)
                }, {
                    Timber.e(it)
                    when (it) {
                        is NoVideosFoundException -> videosState.value =
                            Lce.Error()
                        else -> {
                            Crashlytics.logException(it)
                            videosState.value =
                                Lce.Error(
                                    getErrorMessage()
                                )
                        }
                    }
                })
        )
    }

    fun makePhoto() {
        // The single placeholder item only drives map, so createImageFile runs on the computation
        // scheduler; doOnSubscribe runs on the calling thread when subscribe is called, so Loading
        // is set before the file is created.
        connect(
            Observable.just("")
                .subscribeOn(Schedulers.computation())
                .map { mediaInteractor.createImageFile() }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { photoUriData.value = Lce.Loading }
                .subscribe({
                    photoUriData.value = Lce.Success(it)
                }, {
                    Timber.e(it)
                    Crashlytics.logException(it)
                    // The fragment shows a generic retry toast for this Error, so no message is
                    // attached.
                    photoUriData.value = Lce.Error()
                })
        )
    }

    /**
     * Picks the retry text when the context from resourcesRepo reports a network connection and
     * the no-internet text otherwise.
     */
    private fun getErrorMessage() = resourcesRepo.run {
        if (getContext().isNetworkConnected) getString(R.string.error_try_again) else getString(R.string.internet_error)
    }
}
