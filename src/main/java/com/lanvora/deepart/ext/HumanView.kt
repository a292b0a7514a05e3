/*
 * Formats video durations in milliseconds, and elapsed seconds, as clock-style text.
 */
package com.lanvora.deepart.ext

import android.text.format.DateUtils
import com.lanvora.deepart.domain.model.VideoItem

val VideoItem.durationSeconds: Int get() { return (duration / 1000.0).toInt()}

fun VideoItem.getDuration(): String {
    // Example: 3725000 ms gives hours 1, minutes 2, seconds 5, so the text is 01:02:05. Under an
    // hour the hours field is dropped, so 65000 ms gives 01:05.
    val hours = (duration / 3600000L).toInt()
    val minutes = (duration % 3600000L).toInt() / 60000
    val seconds = (duration % 3600000L % 60000 / 1000).toInt()

    val hoursText = if (hours > 0) (if (hours < 10) "0$hours" else hours.toString()) + ":" else ""
    val secondsText = if (seconds < 10) "0$seconds" else seconds.toString()
    val minutesText = if (minutes < 10) "0$minutes" else minutes.toString()
    return hoursText + minutesText + ":" + secondsText
}

fun Long.getSecondsTimer() : String {
    return DateUtils.formatElapsedTime(this)
}
