/*
 * Item offsets come from one pixel size, which is converted from dp once in the constructor.
 */
package com.lanvora.deepart.util

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing between the items of the horizontal style list.
 */
class RecyclerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    /**
     * At a density of 3.0, the 4 dp spacing becomes 12 px.
     */
    private val spacing = (SPACING_DP * context.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the first item gets the full left spacing. Every other item gets half on the left
        // and each item half on the right, so neighbours add up to the full spacing: 6 + 6 = 12
        // px.
        outRect.left = if (parent.getChildAdapterPosition(view) == 0) spacing else spacing / 2
        outRect.right = spacing / 2
        outRect.top = spacing
        outRect.bottom = spacing
    }

    companion object {
        private const val SPACING_DP = 4
    }
}
