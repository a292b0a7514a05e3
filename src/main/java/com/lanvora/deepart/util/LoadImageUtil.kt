/*
 * Each method starts a Glide request bound to the given context. Methods that take a callback
 * either attach it through listener, which still lets Glide put the image into the view, or, in
 * getBitmap, through a CustomTarget that involves no view at all.
 */
package com.lanvora.deepart.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition

/**
 * Image loading hands on to Glide: a photo, or a video's frame, from a path or URL. Callbacks run
 * on the main thread once the image is there.
 */
object LoadImageUtil {

    fun loadGalleryImage(context: Context, path: String?, imageView: ImageView) {
        Glide.with(context).load(path).centerCrop().into(imageView)
    }

    fun loadImage(context: Context, path: String?, imageView: ImageView, onLoaded: (Bitmap) -> Unit) {
        // asBitmap makes the callback receive a Bitmap while the view still shows the image.
        Glide.with(context).asBitmap().load(path).listener(listener { onLoaded(it) }).into(imageView)
    }

    fun loadStyleImage(context: Context, url: String, imageView: ImageView, onLoaded: () -> Unit) {
        Glide.with(context).load(url).centerCrop().listener(listener<Drawable> { onLoaded() }).into(imageView)
    }

    fun getBitmap(context: Context, url: String, onLoaded: (Bitmap) -> Unit) {
        Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            // No view is involved here, and the bitmap reaches only the callback. Nothing is held
            // in onLoadCleared, so it has nothing to clear.
            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) = onLoaded(resource)

            override fun onLoadCleared(placeholder: Drawable?) {}
        })
    }

    /**
     * Returning false from both methods tells Glide the event was not consumed, so Glide still
     * sets the image, or its error handling, on the target. On failure onReady is never called.
     */
    private fun <T> listener(onReady: (T) -> Unit) = object : RequestListener<T> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<T>?, isFirstResource: Boolean) = false

        override fun onResourceReady(
            resource: T, model: Any?, target: Target<T>?, dataSource: DataSource?, isFirstResource: Boolean
        ): Boolean {
            onReady(resource)
            return false
        }
    }
}
