/*
 * Checks and requests runtime permissions in groups. A group counts as granted only when every
 * permission in it is granted.
 */
package com.lanvora.deepart.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object PermissionUtil {
    /**
     * This array is public so callers can request the camera permission themselves. Only storage
     * has a request helper here.
     */
    val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)

    private val STORAGE_READ_PERMISSIONS = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    fun hasStorageReadPermissions(context: Context) = hasPermissions(context, STORAGE_READ_PERMISSIONS)

    /**
     * The result arrives in that fragment's onRequestPermissionsResult under requestCode.
     */
    fun requestStorageReadPermissions(fragment: Fragment, requestCode: Int) =
        fragment.requestPermissions(STORAGE_READ_PERMISSIONS, requestCode)

    fun hasCameraPermissions(context: Context) = hasPermissions(context, CAMERA_PERMISSIONS)

    /**
     * all on an empty array would return true.
     */
    private fun hasPermissions(context: Context, permissions: Array<String>) = permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
