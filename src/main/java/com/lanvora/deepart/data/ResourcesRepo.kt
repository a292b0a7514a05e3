/*
 * Reads strings, integers, drawables and colors from the app's resources through the Context it
 * holds; drawables and colors are resolved against that context's theme.
 */
package com.lanvora.deepart.data

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat

import com.lanvora.deepart.domain.repo.IResourcesRepo

/**
 * It is a implementation of the repository for retrieving application resources.
 */
class ResourcesRepo(private val context: Context) : IResourcesRepo {

    override fun getContext(): Context {
        return context
    }

    override fun getString(resourceId: Int): String {
        return context.getString(resourceId)
    }

    override fun getString(resId: Int, vararg formatArgs: Any?): String {
        // The spread operator passes the arguments into the resource's format placeholders.
        return context.resources.getString(resId, *formatArgs)
    }

    override fun getInteger(resourceId: Int): Int {
        return context.resources.getInteger(resourceId)
    }

    override fun getDrawable(resourceId: Int): Drawable? {
        // ResourcesCompat resolves theme attributes the same way on older API levels.
        return ResourcesCompat.getDrawable(context.resources, resourceId, context.theme)
    }

    override fun getColor(resourceId: Int): Int {
        // An unknown id throws Resources.NotFoundException.
        return ResourcesCompat.getColor(context.resources, resourceId, context.theme)
    }
}
