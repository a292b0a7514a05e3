/*
 * Uploads media, starts stylization and polls for results through DeepArtApi, and maps the remote
 * style list into domain Style objects. Before upload, images are shrunk to about two million
 * pixels, re-encoded as JPEG in the app's files directory with selected EXIF tags copied over, and
 * the new file is cached per source path in pathFilesMap so later uploads of the same path reuse
 * it. Videos are sent unchanged. Server ids are read from the last path segment of the Location
 * response header, and the id that uploadMedia returns is the kind of id that stylizeMedia takes.
 */
package com.lanvora.deepart.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri

import com.lanvora.deepart.data.remote.DeepArtApi
import com.lanvora.deepart.data.remote.request.MediaRequest
import com.lanvora.deepart.data.remote.request.StyleRequest
import com.lanvora.deepart.data.remote.request.StylizeMediaRequest
import com.lanvora.deepart.data.remote.response.CheckMediaResponse
import com.lanvora.deepart.data.remote.response.UploadMediaResponse
import com.lanvora.deepart.domain.model.MediaType
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.domain.repo.IStylizeRepo
import com.crashlytics.android.Crashlytics

import io.reactivex.Observable
import io.reactivex.Single

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

import kotlin.math.min
import kotlin.math.sqrt

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import timber.log.Timber

class StylizeRepo(private val deepArtApi: DeepArtApi,
                  private val appContext: Context) : IStylizeRepo {

    /**
     * Maps each original image path to its prepared temp file. Its size also supplies the number
     * in temp file names, so those names stay distinct only while entries are added and not
     * removed.
     */
    private var pathFilesMap = mutableMapOf<String, File>()

    override fun uploadMedia(filePath: String, mediaType: MediaType): Single<UploadMediaResponse> {
        Timber.d("stylize $filePath")

        val mediaPart = (if (mediaType == MediaType.IMAGE) IMAGE_MEDIA_TYPE else VIDEO_MEDIA_TYPE).toMediaType()
        // For images, a cached prepared file wins, else one is prepared now. If preparation
        // returns null, the Single fails with FileNotFoundException and no request is sent.
        val file = if (mediaType == MediaType.IMAGE) pathFilesMap[filePath] ?: prepareImageFile(filePath)
                        ?: return Single.error(FileNotFoundException("Can not create temp file for image"))

        else File(filePath)
        Timber.d("file $file")
        Timber.d("file ${file.length()}")
        val requestFile = file.asRequestBody(
            mediaPart
        )
        // The part name is the uploaded file's own name, so for images it is the temp name such as
        // photo_temp0.jpg.
        val mediaPartBody = MultipartBody.Part.createFormData("file", file.name, requestFile)
        return deepArtApi.uploadMedia(mediaPartBody)
            .map {
                // A missing Location header makes !! throw inside map, which RxJava turns into an
                // error on the Single.
                val location = it.headers()[LOCATION_HEADER]!!
                // For example, a Location ending in /media/abc123 gives "abc123". If there is no
                // path segment, the whole header value is used.
                val mediaId = Uri.parse(location)?.lastPathSegment ?: location
                UploadMediaResponse(mediaId)
            }
    }

    override fun stylizeMedia(mediaId: String, style: Style): Observable<String> {
        return deepArtApi.stylize(
            StylizeMediaRequest(MediaRequest(mediaId), StyleRequest(style.id))
        )
            .map {
                val location = it.headers()[LOCATION_HEADER]!!
                val stylizedMediaId = Uri.parse(location)?.lastPathSegment ?: location
                Timber.d("stylize mediaId $stylizedMediaId")
                stylizedMediaId
            }
    }

    //This method reduces size of image, first checks if it is too big then scales (keeps ratio)
    private fun prepareImageFile(filePath: String): File? {
        var file = File(filePath)
        return try {
            val options = BitmapFactory.Options()
            // This first decode reads only the dimensions into options and allocates no pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.path, options)
            var width = options.outWidth.toDouble()
            var height = options.outHeight.toDouble()

            // Worked example: 4000x3000 is 12M pixels. ratio 0.75 gives height sqrt(1,500,000) ≈
            // 1224.7 and width ≈ 1633.0, keeping the 4:3 shape at about 2M pixels.
            val needCompressing = width * height > MAX_IMAGE_RESOLUTION
            if (needCompressing) {
                val ratio = height / width
                height = sqrt(MAX_IMAGE_RESOLUTION * ratio)
                width = height * options.outWidth / options.outHeight
                // With those numbers, min(2.449, 2.449) truncates to 2, so the decode gives
                // 2000x1500. The decoder uses powers of two, so the decoded size never falls below
                // the target, and createScaledBitmap then does the exact resize.
                options.inSampleSize = min(options.outWidth / width, options.outHeight / height).toInt()
            }

            options.inJustDecodeBounds = false
            val bmp = BitmapFactory.decodeFile(filePath, options)

            // toInt truncates, so the example ends up as 1633x1224.
            val scaledBmp =
                if (needCompressing) Bitmap.createScaledBitmap(bmp, width.toInt(), height.toInt(), false) else Bitmap.createBitmap(bmp)
            val outputFilePath = getTempFilePath(filePath)
            // Output is always JPEG at quality 85, whatever the source format.
            FileOutputStream(outputFilePath).use { fos ->
                scaledBmp.compress(Bitmap.CompressFormat.JPEG, 85, fos)
            }
            // The re-encoded JPEG has none of the source's tags, so selected ones, including
            // Orientation, are copied from the original.
            copyExif(file.path, outputFilePath)

            file = File(outputFilePath)
            // The cache entry is added only after a successful write. getTempFilePath read the map
            // size before this, so the first prepared file gets number 0.
            pathFilesMap[filePath] = file
            file
        } catch (t: Throwable) {
            Timber.e(t)
            Crashlytics.logException(t)
            null
        }
    }

    private fun getTempFilePath(filename: String): String {
        // Temp files go to the app's internal files directory.
        val outputDir = appContext.filesDir
        val outputFilePath = outputDir.absolutePath
        val fileNameWithExtension = filename
            .split(File.separator)
            .last()
        // lastIndexOf means "a.tar.gz" becomes "a.tar_temp0.gz".
        val fileExtensionIndex = fileNameWithExtension.lastIndexOf(".")
        val fileExtension = fileNameWithExtension.substring(fileExtensionIndex + 1)
        // The extension must be word characters only. "photo.jpg" becomes "photo_temp0.jpg", and
        // "photo" or "a.b c" just get "_temp0" appended. The number counts the sources prepared so
        // far, so sources with the same file name in different folders get temp paths of their own.
        val isExtensionCorrect = fileExtensionIndex != -1 && fileExtension.matches(Regex("\\w+"))
        val index = pathFilesMap.size
        val fileName = if (isExtensionCorrect) {
           "${fileNameWithExtension.substring(0, fileExtensionIndex)}_temp$index.$fileExtension"
        } else {
            "${fileNameWithExtension}_temp$index"
        }
        return "$outputFilePath${File.separator}$fileName"
    }

    private fun readFile(file: File): ByteArray {
        return RandomAccessFile(file, "r").use { f ->
            val fileSize = f.length()
            val bufferSize = fileSize.toInt()
            // toInt truncates sizes of 2^31 bytes or more, so the mismatch catches files too large
            // for one byte array.
            if (bufferSize.toLong() != fileSize) throw IOException("File size >= 2 GB")
            ByteArray(bufferSize).also {
                f.readFully(it)
            }
        }
    }

    private fun copyExif(originalPath: String, newPath: String) {
        val attributes = arrayOf(
            "DateTime",
            "DateTimeDigitized",
            "ExposureTime",
            "Flash",
            "FocalLength",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSDateStamp",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSProcessingMethod",
            "GPSTimeStamp",
            "Make",
            "Model",
            "Orientation",
            "SubSecTime",
            "WhiteBalance"
        )

        val oldExif = ExifInterface(originalPath)
        val newExif = ExifInterface(newPath)

        for (attribute in attributes) {
            val value = oldExif.getAttribute(attribute)

            // Only tags present in the source are written, and absent ones are left unset.
            if (value != null) newExif.setAttribute(attribute, value)
        }

        // This rewrites the new JPEG in place with the copied tags.
        newExif.saveAttributes()
    }

    override fun checkMediaReady(id: String): Single<CheckMediaResponse> {
        Timber.d("checkMediaReady id $id")
        return deepArtApi.checkReady(id).map {
            val location = it.headers()[LOCATION_HEADER]
            // Status 303 alone counts as ready, and the Location header, which may be null, is
            // passed on. Any other code in the response maps to not ready.
            CheckMediaResponse(it.code() == 303, location)
        }
    }

    override fun getStyles(): Single<List<Style>> {
        return deepArtApi.getStyles().map { stylesResponse ->
            stylesResponse.styles.map { style ->
                val mediaType = MediaType.values().firstOrNull {
                    // Matching ignores case. An unknown or null mediaType falls back to IMAGE.
                    it.value.equals(style.mediaType, ignoreCase = true)
                } ?: MediaType.IMAGE
                // A missing icon becomes an empty string and a missing paid flag becomes false.
                Style(
                    style.id,
                    style.name,
                    style.icon.orEmpty(),
                    mediaType,
                    style.paid ?: false
                )
            }
        }
    }

    companion object {
        private const val IMAGE_MEDIA_TYPE = "image/jpeg"
        private const val VIDEO_MEDIA_TYPE = "video/mp4"

        private const val LOCATION_HEADER = "Location"

        /**
         * This limit is a pixel count (width times height), not a byte size.
         */
        private const val MAX_IMAGE_RESOLUTION = 2_000_000.0
    }
}
