/*
 * Rows are kept in memory in one list per table, keyed by the URI's second path segment, so the
 * image and video content URIs land in separate lists. A row's id is its 1-based position in its
 * list. insert returns that id in the URI, and openFile uses it to find the row's path again.
 * Setting failure makes every query throw.
 */
package com.lanvora.deepart.start

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's part under Robolectric: MediaStore's image and video tables, holding the files that
 * were added, and taking what the app saves to the gallery as files in folder.
 */
class DeviceMediaStore : ContentProvider() {
    /**
     * Each value is a mutable list, created on first use of its key by table.
     */
    private val tables = mutableMapOf<String, MutableList<ContentValues>>()
    /**
     * Must be set before any insert without a DATA value; install sets it.
     */
    lateinit var folder: File
    var failure: RuntimeException? = null

    override fun onCreate() = true

    fun addImage(path: String) = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, null)

    fun addVideo(path: String, durationMs: Long) = add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path, durationMs)

    private fun add(uri: Uri, path: String, durationMs: Long?) = insert(uri, ContentValues().apply {
        put(MediaStore.MediaColumns.DATA, path)
        durationMs?.let { put(MediaStore.Video.VideoColumns.DURATION, it) }
    })

    fun rows(uri: Uri): List<ContentValues> = table(uri)

    /**
     * A URI with an appended id has the same second segment, so it maps to the same table.
     */
    private fun table(uri: Uri) = tables.getOrPut(uri.pathSegments[1]) { mutableListOf() }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        failure?.let { throw it }
        // Without a projection, the cursor has only the DATA column. A column a row lacks yields
        // null.
        val columns = projection ?: arrayOf(MediaStore.MediaColumns.DATA)
        return MatrixCursor(columns).apply {
            table(uri).forEach { row -> addRow(columns.map { row.get(it) }) }
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The row is a copy, so the caller's values are not changed by the DATA added below.
        val row = ContentValues(values)
        val rows = table(uri)
        // Rows the app inserts without DATA get a file in folder. As the third row, with
        // DISPLAY_NAME "a/out.jpg", the path is folder/2_out.jpg. File(name).name drops any
        // directory part of the name.
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            val name = row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "${rows.size}"
            row.put(MediaStore.MediaColumns.DATA, File(folder, "${rows.size}_${File(name).name}").path)
        }
        rows.add(row)
        // The id is the new list size, so the first row gets id 1.
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The id is 1-based, so 1 is subtracted to get the list index.
        val path = table(uri)[ContentUris.parseId(uri).toInt() - 1].getAsString(MediaStore.MediaColumns.DATA)
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Delete and update change nothing and report zero rows affected.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        fun install(folder: File): DeviceMediaStore =
            Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY).also {
                // The folder is created up front, so files for inserted rows can be written into
                // it.
                it.folder = folder.apply { mkdirs() }
            }
    }
}
