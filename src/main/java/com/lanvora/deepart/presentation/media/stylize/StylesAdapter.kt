/*
 * Supplies style cells to a RecyclerView from a fixed list and sizes every cell so that about 3.65
 * fit across the screen width. Each bind hands StyleViewHolder the shared size, the selected style
 * and both click callbacks.
 */
package com.lanvora.deepart.presentation.media.stylize

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanvora.deepart.R
import com.lanvora.deepart.domain.model.Style
import com.lanvora.deepart.ext.screenWidth
import com.lanvora.deepart.util.AnimatedRecyclerViewAdapter

class StylesAdapter(
    private val context: Context,
    val items: List<Style>,
    private val itemClick: (Style, View) -> Unit,
    private val lockItemClick: () -> Unit
) : AnimatedRecyclerViewAdapter<RecyclerView.ViewHolder>() {

    /**
     * Computed once at construction. For example, a width of 1080 divided by 3.65 gives 295.89,
     * which is truncated to 295.
     */
    private val itemSize: Int = (context.screenWidth / STYLES_VISIBLE).toInt()

    /**
     * Read only at bind time, so rows already on screen keep their check mark until they are
     * rebound.
     */
    var currentStyle: Style? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return StyleViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_style,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        // The cast holds because onCreateViewHolder builds nothing but StyleViewHolder.
        val styleViewHolder = holder as StyleViewHolder
        styleViewHolder.bind(
            context,
            itemSize,
            getItem(position),
            currentStyle,
            itemClick,
            lockItemClick
        )
    }

    private fun getItem(position: Int): Style {
        return items[position]
    }

    override fun getItemCount(): Int {
        return items.size
    }

    companion object {
        private const val STYLES_VISIBLE = 3.65
    }
}
