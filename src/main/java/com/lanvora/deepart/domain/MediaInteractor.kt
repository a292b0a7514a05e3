/*
 * Gives callers one entry point to the media and stylize repositories. Most methods pass calls
 * straight through. getStyles fetches the style list once, keeps it in memory and publishes it to
 * stylesRelay so observers receive the latest list.
 */
package com.lanvora.deepart.domain

import android.graphics.Bitmap
import android.net.Uri

import com.lanvora.deepart.data.remote.response.CheckMediaResponse
import com.lanvora.deepart.domain.model.MediaItem
import com.lanvora.deepart.domain.model.MediaType
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.domain.model.VideoItem
import com.lanvora.deepart.domain.repo.IMediaRepo
import com.lanvora.deepart.domain.repo.IPrefsRepo
import com.lanvora.deepart.domain.repo.IStylizeRepo
import com.jakewharton.rxrelay2.BehaviorRelay

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import timber.log.Timber

class MediaInteractor(
    private val mediaRepo: IMediaRepo,
    private val stylizeRepo: IStylizeRepo,
    private val prefsRepo: IPrefsRepo
) {

    fun getCameraPhotoPath() = mediaRepo.getCameraPhotoPath()

    fun getImages(): Observable<List<MediaItem>> = mediaRepo.getImages()

    fun getVideos(): Observable<List<VideoItem>> = mediaRepo.getVideos()

    /**
     * BehaviorRelay replays its latest list to each new subscriber, so late observers still get
     * styles loaded earlier; it stays empty until the first successful fetch.
     */
    var stylesRelay: BehaviorRelay<List<Style>> = BehaviorRelay.create()

    /**
     * The setter pushes each non-null value into stylesRelay; null is not emitted, because relays
     * cannot carry null.
     */
    private var styles: List<Style>? = null
        set(value) {
            field = value
            value?.let { stylesRelay.accept(it) }
        }

    private var stylesLoading = AtomicBoolean(false)

    fun getStyles(): Single<List<Style>> {
        // A cache hit returns at once; calls made before the first fetch succeeds each start their
        // own request.
        styles?.let { return Single.just(it) }

        stylesLoading = AtomicBoolean(true)
        return stylizeRepo.getStyles()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { styles = it }
            .doFinally { stylesLoading = AtomicBoolean(false) }
    }

    fun uploadMedia(filePath: String, mediaType: MediaType): Single<String> {
        return stylizeRepo.uploadMedia(filePath, mediaType)
            .map { it.id }
    }

    fun stylize(mediaId: String, style: Style): Observable<String> {
        return stylizeRepo.stylizeMedia(mediaId, style)
    }

    fun checkMediaReady(mediaId: String): Single<CheckMediaResponse> {
        return stylizeRepo.checkMediaReady(mediaId)
            .doOnSuccess { Timber.d("finished $it") }
    }

    fun downloadVideo(url: String, id: String): Observable<String> {
        return mediaRepo.downloadFile(url, id)
    }

    fun saveImageToGallery(bitmap: Bitmap, title: String): Observable<String> {
        return mediaRepo.saveImageToGallery(bitmap, title)
    }

    fun saveVideoToGallery(videoResultUri: String,fileName: String):Observable<String> = mediaRepo.saveVideoToGallery(videoResultUri, fileName)

    @Throws(IOException::class)
    fun createImageFile(): Uri = mediaRepo.createImageFile()
}
