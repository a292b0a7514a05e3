/*
 * Feeds a RecyclerView grid of gallery media that holds either photos or videos, chosen once
 * through isPhotos. Each cell is sized from the screen width, created as the matching holder type
 * and bound with the click callback for that type. Items live in one list: addItems replaces it,
 * addItem puts one item at the front and clear empties it, each followed by the matching notify
 * call.
 */
package com.lanvora.deepart.presentation.media

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanvora.deepart.R
import com.lanvora.deepart.domain.model.MediaItem
import com.lanvora.deepart.domain.model.VideoItem
import com.lanvora.deepart.ext.screenWidth
import com.lanvora.deepart.util.AnimatedRecyclerViewAdapter

class GalleryMediaAdapter(private val context: Context,
                          private val isPhotos: Boolean,
                          private val imageItemClick: (String) -> Unit,
                          private val videoItemClick: (VideoItem) -> Unit):
        AnimatedRecyclerViewAdapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<MediaItem>()

    /**
     * Side length of each cell in pixels; on a screen 1080 pixels wide it is 1080 / 3.2 = 337.5,
     * and three cells take 1011 pixels.
     */
    private val itemSize = context.screenWidth / (3.2)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (isPhotos) {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_gallery_image, parent, false)
            GalleryImageViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_gallery_video, parent, false)
            GalleryVideoViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (isPhotos) (holder as GalleryImageViewHolder).bind(context, getItem(position), itemSize, imageItemClick)
        else (holder as GalleryVideoViewHolder).bind(context, getItem(position) as VideoItem, itemSize, videoItemClick)
    }

    private fun getItem(position: Int): MediaItem {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addItem(image: MediaItem) {
        // Inserts at index 0 so the newest item shows first, and notifies only that position.
        items.add(0, image)
        notifyItemInserted(0)
    }

    fun addItems(items: List<MediaItem>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }
}
