/*
 * Context helpers for screen size, toasts, camera presence and network state. Both screen size
 * getters cast this to Activity, so calling them on an application or service context throws
 * ClassCastException.
 */
package com.lanvora.deepart.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.DisplayMetrics
import android.widget.Toast
import androidx.annotation.StringRes

val Context.screenWidth: Int
    get() {
        val displayMetrics = DisplayMetrics()
        (this as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

val Context.screenHeight: Int
    get() {
        val displayMetrics = DisplayMetrics()
        (this as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.heightPixels
    }

fun Context.showToast(@StringRes text: Int, length: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(this, text, length).show()

fun Context.showToast(text: String, length: Int = Toast.LENGTH_SHORT) =
    Toast.makeText(this, text, length).show()

/**
 * True if the device reports either a rear or a front camera feature.
 */
fun Context.hasCamera(): Boolean =
    packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)

val Context.isNetworkConnected: Boolean
    @SuppressLint("MissingPermission")
    get() = with(getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?) {
        // activeNetwork is available from API 23. Older versions check the legacy NetworkInfo type
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this?.getNetworkCapabilities(this.activeNetwork)?.run {
                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            }
        } else {
            this?.activeNetworkInfo?.run {
                type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE
            }
        } ?: false
    }
