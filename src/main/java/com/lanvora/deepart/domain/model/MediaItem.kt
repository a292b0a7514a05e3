/*
 * Models a media file by its path and caches the file's byte length whenever the path is set.
 * Equality and hashing use only the path.
 */
package com.lanvora.deepart.domain.model

import com.crashlytics.android.Crashlytics
import java.io.File

open class MediaItem {

    var path: String? = null
        set(value) {
            field = value
            // A null path throws at value!!. That error, like any other from File, is printed and
            // logged, and size keeps its earlier value.
            try {
                size = File(value!!).length()
            } catch (e: Exception) {
                e.printStackTrace()
                Crashlytics.logException(e)
            }
        }
    private var size: Long = 0

    override fun toString(): String {
        return "GalleryItem{" +
            ", imagePath=" + path +
            '}'
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a VideoItem never equals a plain MediaItem with the same
        // path.
        if (other == null || javaClass != other.javaClass) return false

        return path == (other as MediaItem).path
    }

    override fun hashCode(): Int {
        return path?.hashCode() ?: 0
    }
}
