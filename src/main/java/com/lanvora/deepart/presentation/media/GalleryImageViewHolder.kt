/*
 * Shows one gallery photo in a square cell and reports the photo's path to a callback when the
 * photo is tapped.
 */
package com.lanvora.deepart.presentation.media

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanvora.deepart.R
import com.lanvora.deepart.domain.model.MediaItem
import com.lanvora.deepart.util.LoadImageUtil

class GalleryImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val imageView: ImageView = itemView.findViewById(R.id.imageView)

    fun bind(
            context: Context,
            image: MediaItem,
            itemSize: Double,
            itemClick: (String) -> Unit
    ) {
        // Truncates the adapter's side length, so 337.5 becomes 337, and uses it for both width
        // and height of the image.
        val size = itemSize.toInt()
        imageView.layoutParams.width = size
        imageView.layoutParams.height = size

        LoadImageUtil.loadGalleryImage(context, image.path, imageView)
        imageView.setOnClickListener {
            // A null path is sent as an empty string, so the callback receives a non-null String.
            itemClick(image.path ?: "")
        }
    }
}
