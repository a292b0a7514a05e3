/*
 * Reads image and video file paths from the device media store, streams remote files into
 * app-specific movie storage, saves bitmaps and videos to the gallery through FileUtils, and
 * creates camera capture files. Each Observable defers its work until it is subscribed to. The
 * query methods emit one list and then complete, or they fail when nothing is found.
 * createImageFile records the new file's path in cameraPhotoPath, so getCameraPhotoPath returns
 * that path only after the file has been created.
 */
package com.lanvora.deepart.data

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.lanvora.deepart.data.remote.DeepArtApi
import com.lanvora.deepart.domain.NoImagesFoundException
import com.lanvora.deepart.domain.NoVideosFoundException
import com.lanvora.deepart.domain.model.MediaItem
import com.lanvora.deepart.domain.model.VideoItem
import com.lanvora.deepart.domain.repo.IMediaRepo
import com.lanvora.deepart.util.FileUtils

import io.reactivex.Observable

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import timber.log.Timber

class MediaRepo(
    private val context: Context,
    private val deepArtApi: DeepArtApi
) : IMediaRepo {

    /**
     * Null until createImageFile or setCameraPhotoPath assigns a value; it holds an absolute file
     * path, not the content Uri that callers receive.
     */
    private var cameraPhotoPath: String? = null

    override fun getCameraPhotoPath(): String? {
        return cameraPhotoPath
    }

    override fun setCameraPhotoPath(cameraPhotoPath: String?) {
        this.cameraPhotoPath = cameraPhotoPath
    }

    /**
     * These lists are cleared when getImages or getVideos is called, but they are filled only
     * while the returned Observable is being subscribed to.
     */
    private val galleryImages: MutableList<MediaItem> = mutableListOf()
    private val galleryVideos: MutableList<MediaItem> = mutableListOf()

    @SuppressLint("Recycle")
    override fun getImages(): Observable<List<MediaItem>> {
        galleryImages.clear()

        Timber.d("getImages")

        // Nothing below runs until subscription, and each new subscription runs the query again.
        return Observable.create { subscriber ->
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val filePathColumn =
                arrayOf(MediaStore.Images.Media.DATA)
            // The query has no selection or sort order, so rows arrive in the provider's default
            // order.
            val cursor: Cursor? = context.contentResolver.query(
                uri,
                filePathColumn, null, null, null
            )
            Timber.d("cursor $cursor")
            Timber.d("cursor.count ${cursor?.count}")

            // A null cursor and a cursor with zero rows both end in NoImagesFoundException rather
            // than an empty list.
            if (cursor != null && cursor.count != 0) {
                val columnIndex: Int =
                    cursor.getColumnIndex(MediaStore.Images.Media.DATA)

                val files = mutableListOf<MediaItem>()

                while (cursor.moveToNext()) {
                    val data = cursor.getString(columnIndex)
                    val file = MediaItem()
                    file.path = data
                    galleryImages.add(file)

                    // Inserting at index 0 reverses the cursor order: rows A, B, C are emitted as
                    // [C, B, A], while galleryImages keeps [A, B, C].
                    files.add(0, file)
                }

                subscriber.onNext(files)
                cursor.close()
                subscriber.onComplete()
            } else {
                cursor?.close()
                subscriber.onError(NoImagesFoundException())
            }
        }
    }

    @SuppressLint("Recycle")
    override fun getVideos(): Observable<List<VideoItem>> {
        Timber.d("getVideos")

        galleryVideos.clear()

        return Observable.create { subscriber ->

            val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI

            val projection = arrayOf(
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION
            )

            val cursor: Cursor? = context.contentResolver.query(
                uri,
                projection, null, null, null
            )

            Timber.d("getVideos cursor $cursor")
            Timber.d("getVideos cursor.count ${cursor?.count}")

            if (cursor != null && cursor.count != 0) {
                // Images.Media.DATA and Video.Media.DATA both come from
                // MediaStore.MediaColumns.DATA, so this finds the video path column.
                val columnIndex: Int =
                    cursor.getColumnIndex(MediaStore.Images.Media.DATA)

                val durationIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)

                val videos = mutableListOf<VideoItem>()
                while (cursor.moveToNext()) {

                    // The media store keeps video duration in milliseconds, and VideoItem receives
                    // that value unchanged.
                    val duration = cursor.getLong(durationIndex)

                    val data = cursor.getString(columnIndex)
                    val file = VideoItem(duration)
                    file.path = data
                    galleryVideos.add(file)

                    // The same reversal applies here, so the last cursor row comes first in the
                    // emitted list.
                    videos.add(0, file)
                }

                subscriber.onNext(videos)
                cursor.close()
                subscriber.onComplete()
            } else {
                cursor?.close()
                subscriber.onError(NoVideosFoundException())
            }
        }
    }

    override fun downloadFile(url: String, id: String): Observable<String> {
        Timber.d("downloadFile here $url")
        // The emitted empty string is ignored; starting from it keeps the download request inside
        // flatMap, so the request is made only on subscription.
        return Observable.just("")
            .flatMap {
                deepArtApi.downloadFile(url)
                    .map { body ->

                        val moviesDir = context.getExternalFilesDir(
                            Environment.DIRECTORY_MOVIES
                        )

                        // The file is named after the id, so downloading the same id again writes
                        // over the earlier file.
                        val file = File(
                            moviesDir,
                            "$id.mp4"
                        )

                        val buffer = ByteArray(4096)

                        val fileSize = body.contentLength()

                        val stream = body.byteStream()
                        val outputStream = FileOutputStream(file)

                        Timber.d("download file")

                        var total = 0L
                        var pos = 0

                        // read returns the number of bytes it read, or -1 at the end of the
                        // stream, so only the first pos bytes of the buffer are written each pass.
                        while ((stream.read(buffer).also { pos = it }) != -1) {
                            Timber.d("read $pos")
                            outputStream.write(buffer, 0, pos)

                            total += pos

                            calculateProgress(fileSize.toDouble(), total.toDouble())

                            println("file downloading $total of $fileSize")
                        }

                        Timber.d("read $pos")

                        outputStream.flush()

                        stream.close()
                        outputStream.close()

                        Timber.d("file.absolutePath ${file.absolutePath}")

                        // The Observable emits the absolute path of the downloaded file.
                        return@map file.absolutePath
                    }
            }
    }

    /**
     * This returns a percentage: 1024 of 4096 bytes gives 25.0. Because the division is on
     * Doubles, a totalSize of 0 gives Infinity or NaN rather than an exception.
     */
    private fun calculateProgress(totalSize: Double, downloadSize: Double): Double {
        return (downloadSize / totalSize) * 100
    }

    override fun saveImageToGallery(bitmap: Bitmap, title: String): Observable<String> {
        // map defers insertImage until subscription, and the Observable emits whatever string
        // insertImage returns.
        return Observable.just("")
            .map {
                FileUtils.insertImage(
                    context,
                    bitmap,
                    title
                )
            }
    }

    override fun saveVideoToGallery(videoResultUri: String, fileName: String): Observable<String> {
        return Observable.just("")
            .map {
                FileUtils.insertVideo(
                    context,
                    videoResultUri,
                    fileName
                )
            }
    }

    @Throws(IOException::class)
    override fun createImageFile(): Uri {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // If storageDir is null, File.createTempFile falls back to the default temporary
        // directory; failure to create the file throws IOException.
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        setCameraPhotoPath(image.absolutePath)

        // FileProvider turns the file into a content Uri that another app, such as the camera, can
        // write to. The authority must match a provider declared in the manifest.
        val photoURI = FileProvider.getUriForFile(
            context,
            FileUtils.AUTHORITY,
            image
        )

        Timber.d("uriForFile $photoURI")

        return photoURI
    }
}
