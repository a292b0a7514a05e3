/*
 * Gives access to the Android Context and to string, drawable, integer and color resources by id.
 */
package com.lanvora.deepart.domain.repo

import android.content.Context
import android.graphics.drawable.Drawable

interface IResourcesRepo {
    fun getContext(): Context
    fun getString(resourceId: Int): String
    fun getString(resId: Int, vararg formatArgs: Any?): String
    fun getDrawable(resourceId: Int): Drawable?
    fun getInteger(resourceId: Int): Int
    fun getColor(resourceId: Int): Int
}
