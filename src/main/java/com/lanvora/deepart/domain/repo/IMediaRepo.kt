/*
 * Local media access: a stored camera photo path, new image files, image and video listings,
 * gallery saves and file downloads, each asynchronous result delivered as an RxJava Observable.
 */
package com.lanvora.deepart.domain.repo

import android.graphics.Bitmap
import android.net.Uri
import com.lanvora.deepart.domain.model.MediaItem
import com.lanvora.deepart.domain.model.VideoItem
import io.reactivex.Observable
import java.io.IOException

interface IMediaRepo {
    fun getCameraPhotoPath(): String?
    fun setCameraPhotoPath(cameraPhotoPath: String?)

    /**
     * Marks IOException as a checked exception, so Java callers must handle it.
     */
    @Throws(IOException::class)
    fun createImageFile(): Uri

    fun getImages(): Observable<List<MediaItem>>
    fun getVideos(): Observable<List<VideoItem>>

    fun saveImageToGallery(bitmap: Bitmap, title: String): Observable<String>
    fun saveVideoToGallery(videoResultUri: String, fileName: String): Observable<String>

    fun downloadFile(url: String, id: String): Observable<String>
}
