/*
 * Lets a RecyclerView rebind just the items whose selection changed: old and new positions index
 * the same list, so nothing moves, and a position holding the current or previous style counts as
 * changed.
 */
package com.lanvora.deepart.presentation.media.stylize

import androidx.recyclerview.widget.DiffUtil

import com.lanvora.deepart.domain.model.Style

/**
 * Compares style items by id and treats the current and previous style as changed.
 */
class StyleDiffCallback(
    private val items: List<Style>,
    private val currentStyle: Style,
    private val oldStyle: Style?
) : DiffUtil.Callback() {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = items[oldItemPosition].id == items[newItemPosition].id

    /**
     * With oldStyle null, only the current style is rebound.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        items[oldItemPosition] != currentStyle && items[oldItemPosition] != oldStyle
                && items[newItemPosition] != currentStyle && items[newItemPosition] != oldStyle

    override fun getOldListSize() = items.size

    override fun getNewListSize() = items.size
}
