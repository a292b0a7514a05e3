/*
 * Null-safe visibility toggles: a hidden view is either GONE, freeing its layout space, or
 * INVISIBLE, keeping it.
 */
package com.lanvora.deepart.ext

import android.view.View

fun View?.visibleOrGone(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.GONE
}

fun View?.visibleOrInvisible(visible: Boolean) {
    this?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
}
