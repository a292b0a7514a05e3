/*
 * Binds one style to a square cell. It sizes the cell, loads the style's icon, shows a check mark
 * on the selected style and a lock overlay on paid ones, and writes a capitalised name. A tap on
 * the icon goes to one of the two caller callbacks, depending on whether the style is paid.
 */
package com.lanvora.deepart.presentation.media.stylize

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvora.deepart.R
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.ext.visibleOrGone
import com.lanvora.deepart.ext.withFullUrl
import com.lanvora.deepart.util.LoadImageUtil

import java.util.Locale

class StyleViewHolder(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {

    private var container: ViewGroup
    private val imageView: ImageView
    private val checkImageView: ImageView
    private val name: TextView

    /**
     * Each view is looked up once per holder and reused on every later bind.
     */
    init {
        container = itemView.findViewById(R.id.container)
        imageView = itemView.findViewById(R.id.imageView)
        checkImageView = itemView.findViewById(R.id.checkImageView)
        name = itemView.findViewById(R.id.name)
    }

    fun bind(
        context: Context,
        itemSize: Int,
        style: Style,
        currentStyle: Style?,
        itemClick: (Style, View) -> Unit,
        lockedItemClick: () -> Unit
    ) {
        // The cell is a square whose side is the adapter's itemSize.
        container.layoutParams.width = itemSize
        container.layoutParams.height = itemSize

        val url = style.icon
        // The load is skipped when the image view's tag already equals this icon URL, so neither
        // the image nor the container's visibility is touched.
        if (imageView.tag != url) {
            // An empty icon has nothing to load, so the cell is shown at once. Otherwise it is
            // shown only from the loader's callback.
            if (url.isEmpty()) {
                container.visibleOrGone(true)
            } else {
                LoadImageUtil.loadStyleImage(
                    context,
                    url.withFullUrl(),
                    imageView
                ) {
                    container.visibleOrGone(true)
                }
            }
        }

        imageView.setOnClickListener {
            // Paid styles never reach itemClick; they call lockedItemClick instead.
            if (style.paid) lockedItemClick() else itemClick(style, itemView)
        }

        // The check mark appears only when the style equals currentStyle, so a null currentStyle
        // hides it in every cell.
        checkImageView.visibleOrGone(style == currentStyle)
        itemView.findViewById<View>(R.id.lockImageBackground).visibleOrGone(style.paid)
        itemView.findViewById<ImageView>(R.id.lockImageView).visibleOrGone(style.paid)
        // Only the first character is upper-cased, in the default locale, and the rest is kept:
        // "mosaic" becomes "Mosaic".
        name.text = with(StringBuilder()) {
            append(
                style.name.substring(0, 1).uppercase(Locale.getDefault())
            )
            append(
                style.name.substring(1)
            )
            toString()
        }
    }
}
