/*
 * Shows one gallery video as a square cell with a thumbnail and a duration label, and passes the
 * whole VideoItem to the callback when tapped.
 */
package com.lanvora.deepart.presentation.media

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvora.deepart.R
import com.lanvora.deepart.domain.model.VideoItem
import com.lanvora.deepart.ext.getDuration
import com.lanvora.deepart.util.LoadImageUtil
import android.view.View

class GalleryVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val layout: ViewGroup = itemView.findViewById(R.id.layout)
    private val imageView: ImageView = itemView.findViewById(R.id.video)
    private val durationTextView: TextView = itemView.findViewById(R.id.duration)

    fun bind(
        context: Context,
        video: VideoItem,
        itemSize: Double,
        itemClick: (VideoItem) -> Unit
    ) {
        val size = itemSize.toInt()
        // Sizes the outer layout rather than the image, so the thumbnail and duration label share
        // one square whose side is itemSize truncated to an int.
        layout.layoutParams.width = size
        layout.layoutParams.height = size

        LoadImageUtil.loadGalleryImage(context, video.path, imageView)
        durationTextView.text = video.getDuration()
        // The listener is on the whole layout, so a tap on the cell fires the callback.
        layout.setOnClickListener {
            itemClick(video)
        }
    }
}
