package com.lanvora.deepart.ext

import android.net.Uri

/**
 * Only strings without a host get the base URL prepended.
 */
fun String.withFullUrl(): String {
    return if (Uri.parse(this).host == null) Uri.withAppendedPath(Uri.parse("https://api.example/"), this).toString()
    else this
}
