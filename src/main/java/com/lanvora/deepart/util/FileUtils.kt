/*
 * Saves a bitmap or an existing video file into the shared media store and returns the new entry's
 * content URI as a string. The public insertImage and insertVideo pick a path by SDK level. On Q
 * and later, a row is inserted with a relative folder and the data is written straight to its URI.
 * Older versions use the legacy functions, which also fill title, date and, for video, duration
 * columns. Those legacy functions then add a micro thumbnail row holding a 50x50 JPEG. If writing
 * fails there, they delete the row and return an empty string.
 */
package com.lanvora.deepart.util

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.annotation.RequiresApi

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream

import timber.log.Timber

object FileUtils {
    const val AUTHORITY = "com.lanvora.deepart.provider"

    fun insertImage(context: Context, bitmap: Bitmap, name: String) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        /**
         * Parameter order differs between the two helpers, name before bitmap here and after it
         * below.
         */
        insertImageQ(context, name, bitmap)
    else
        insertImageLegacy(context, bitmap, name)

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun insertImageQ(context: Context, name: String, bitmap: Bitmap): String {
        val resolver = context.contentResolver
        val contentValues = ContentValues()
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
        contentValues.put(
            MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/DeepArt"
        )

        val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
        // A null URI from insert or a null stream makes the !! throw a NullPointerException to the
        // caller rather than return.
        val fos = resolver.openOutputStream(imageUri!!)

        // use closes the stream after the flush, even if compress throws.
        fos!!.use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.flush()
        }
        Timber.d("imageUri $imageUri")

        return imageUri.toString()
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use insertImageQ function for android version Q or newer",
        ReplaceWith("insertImageQ"),
        DeprecationLevel.WARNING
    )
    /**
     * Saves a JPEG at quality 50 and returns its URI, or an empty string when the source is null
     * or any step throws.
     */
    private fun insertImageLegacy(
        context: Context, source: Bitmap?, title: String, description: String = ""
    ): String {
        val resolver = context.contentResolver
        val imageValues = ContentValues()
        imageValues.put(MediaStore.Images.Media.TITLE, title)
        imageValues.put(MediaStore.Images.Media.DISPLAY_NAME, title)
        imageValues.put(MediaStore.Images.Media.DESCRIPTION, description)
        imageValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, so 5000 ms elapsed is stored as
        // 5 and 5000.
        imageValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        imageValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
        var uri: Uri? = null
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageValues)

            if (source != null) {
                val imageOut = resolver.openOutputStream(uri!!)
                try {
                    source.compress(Bitmap.CompressFormat.JPEG, 50, imageOut)
                } finally {
                    imageOut!!.close()
                }
                // Reads the numeric id at the end of the URI, for example 42 from one ending in
                // /42, which links the thumbnail row to the image.
                val id = ContentUris.parseId(uri)

                // The media store's MINI_KIND thumbnail supplies the pixels and dimensions for a
                // MICRO_KIND row, and a 50x50 copy is written into that row.
                val thumb = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)

                val thumbnailUri = createImageThumbnailUri(resolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, thumb)

                if (thumbnailUri != null) storeThumbnail(resolver, thumb, 50f, 50f, thumbnailUri)
            } else {
                // A null source leaves an empty row, so it is removed and the result becomes an
                // empty string.
                resolver.delete(uri!!, null, null)
                uri = null
            }
        } catch (e: Exception) {
            // Any exception removes the half-written row, and clearing uri makes the function
            // return an empty string.
            if (uri != null) {
                resolver.delete(uri, null, null)
                uri = null
            }
        }

        return uri?.toString() ?: ""
    }

    /**
     * Scales the source to exactly width by height, then writes it as a JPEG at quality 100 into
     * the given URI. It returns the scaled bitmap, or null on an IOException; the callers here
     * ignore the result.
     */
    private fun storeThumbnail(
        cr: ContentResolver,
        source: Bitmap,
        width: Float,
        height: Float,
        thumbnailUrl: Uri
    ): Bitmap? {

        return try {
            val matrix = Matrix()
            // Each axis is scaled on its own, so the aspect ratio is not kept: 512x384 gets
            // factors of about 0.098 and 0.130, and both give 50.
            matrix.setScale(width / source.width, height / source.height)
            val thumb = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            val thumbOut = cr.openOutputStream(thumbnailUrl)
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut!!)
            thumbOut.close()
            thumb
        } catch (e: IOException) {
            null
        }
    }

    /**
     * filePath must be a file system path, because copyFile opens it with FileInputStream.
     */
    fun insertVideo(
        context: Context,
        filePath: String,
        fileName: String
    ): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            insertVideoQ(context, filePath, fileName)
        else
            insertVideoLegacy(context, filePath, fileName)

    /**
     * Copies 1000 bytes at a time until read returns -1, so a 2500-byte file is written as 1000,
     * 1000 and 500. It closes the caller's output stream as well as its own input.
     */
    private fun copyFile(sourceUri: String, outputStream: OutputStream) {
        val inputStream = FileInputStream(File(sourceUri))
        val rawBytes = ByteArray(1000)
        var bytesRead = inputStream.read(rawBytes, 0, rawBytes.size)
        while (bytesRead >= 0) {
            outputStream.write(rawBytes, 0, bytesRead)
            bytesRead = inputStream.read(rawBytes, 0, rawBytes.size)
        }

        outputStream.flush()
        outputStream.close()
        inputStream.close()
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun insertVideoQ(
        context: Context,
        source: String,
        title: String
    ): String {
        val resolver = context.contentResolver
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, title)
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        contentValues.put(
            MediaStore.MediaColumns.RELATIVE_PATH,
            "Movies/DeepArt"
        )
        // No date or duration columns are set on this path.
        val videoUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)

        var videoOut: OutputStream? = null

        // The copy is attempted only when both the row and its stream exist; the string form of
        // videoUri is returned either way.
        if(videoUri != null) videoOut = resolver.openOutputStream(videoUri)

        if (videoOut != null) {
            copyFile(source, videoOut)
        }

        return "$videoUri"
    }

    @Suppress("DEPRECATION")
    @Deprecated(
        "Use insertVideoQ function for android version Q or newer",
        ReplaceWith("insertVideoQ"),
        DeprecationLevel.WARNING
    )
    /**
     * Like the legacy image path, but it copies the file, records its duration and uses the video
     * thumbnail tables.
     */
    private fun insertVideoLegacy(
        context: Context,
        source: String,
        title: String
    ): String {
        var uri: Uri? = null

        val resolver = context.contentResolver
        val videoValues = ContentValues()
        videoValues.put(MediaStore.Video.Media.TITLE, title)
        videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, title)
        videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        videoValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        // getVideoLength runs before the try, so its failures reach the caller before any row is
        // inserted.
        videoValues.put(MediaStore.Video.Media.DURATION, getVideoLength(context, source))
        try {
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues)

            val videoOut: OutputStream? = if (uri != null) {
                resolver.openOutputStream(uri)
            } else null

            if (videoOut != null && uri != null) {
                copyFile(source, videoOut)
                val id = ContentUris.parseId(uri)
                val thumb = MediaStore.Video.Thumbnails.getThumbnail(
                    resolver,
                    id,
                    MediaStore.Video.Thumbnails.MINI_KIND,
                    null
                )

                val thumbnailUri: Uri? = createVideoThumbnailUri(
                    resolver,
                    id,
                    MediaStore.Video.Thumbnails.MICRO_KIND,
                    thumb
                )
                if (thumbnailUri != null) storeThumbnail(
                    resolver,
                    thumb,
                    50f,
                    50f,
                    thumbnailUri
                )
            } else {
                // If uri is null here, the !! throws and the catch below finds nothing to delete,
                // so an empty string is returned.
                resolver.delete(uri!!, null, null)
                uri = null
            }
        } catch (e: Exception) {
            if (uri != null) {
                resolver.delete(uri, null, null)
                uri = null
            }
        }
        return uri?.toString() ?: ""
    }

    /**
     * Reads the duration metadata in milliseconds from the path parsed as a URI.
     */
    private fun getVideoLength(context: Context, source: String): Long {
        val mmr = MediaMetadataRetriever()
        val uri = Uri.parse(source)

        val durationStr = try {
            mmr.setDataSource(context, uri)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            // release runs even when setDataSource throws, freeing the retriever either way.
            mmr.release()
        }
        // Throws when the source has no duration entry, and also when that entry is not a whole
        // number.
        return durationStr!!.toLong()
    }

    /**
     * Inserts a thumbnail row that points at the image id and carries the bitmap's size, and
     * returns its URI. The caller writes the pixels only when this URI is non-null.
     */
    private fun createImageThumbnailUri(
        cr: ContentResolver,
        id: Long,
        kind: Int,
        thumb: Bitmap
    ): Uri? {
        val values = ContentValues(4)
        values.put(MediaStore.Images.Thumbnails.KIND, kind)
        // The id is stored as an Int.
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, id.toInt())
        values.put(MediaStore.Images.Thumbnails.HEIGHT, thumb.height)
        values.put(MediaStore.Images.Thumbnails.WIDTH, thumb.width)
        return cr.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, values)
    }

    /**
     * Mirrors createImageThumbnailUri for the video thumbnail table, keyed by the video id.
     */
    private fun createVideoThumbnailUri(
        cr: ContentResolver,
        id: Long,
        kind: Int,
        thumb: Bitmap
    ): Uri? {
        val values = ContentValues(4)
        values.put(MediaStore.Video.Thumbnails.KIND, kind)
        values.put(MediaStore.Video.Thumbnails.VIDEO_ID, id.toInt())
        values.put(MediaStore.Video.Thumbnails.HEIGHT, thumb.height)
        values.put(MediaStore.Video.Thumbnails.WIDTH, thumb.width)
        return cr.insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, values)
    }
}
