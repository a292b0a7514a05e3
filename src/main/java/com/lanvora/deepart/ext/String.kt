/*
 * Appends host-less relative paths to BASE_URL and returns URLs that already have a host
 * unchanged.
 */
package com.lanvora.deepart.ext

import android.net.Uri
import com.lanvora.deepart.data.remote.BASE_URL

fun String.withFullUrl(): String {
    return if (Uri.parse(this).host == null) Uri.withAppendedPath(Uri.parse(BASE_URL), this).toString()
    else this
}
