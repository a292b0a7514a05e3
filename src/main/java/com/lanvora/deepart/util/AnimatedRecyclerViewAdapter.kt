/*
 * Fades in each item view the first time its position is bound beyond the highest position
 * animated so far, so scrolling back to rows already shown does not replay the fade.
 */
package com.lanvora.deepart.util

import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.recyclerview.widget.RecyclerView

open class AnimatedRecyclerViewAdapter<T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>() {
    /**
     * Highest position that has been animated; starting at -1 lets position 0 animate on its first
     * bind.
     */
    private var lastPosition = -1
    companion object {
        private const val ADD_ANIMATION_FADE_DURATION = 100
    }
    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T {
        return Any() as T
    }

    override fun getItemCount(): Int {
       return 0
    }

    override fun onBindViewHolder(holder: T, position: Int) {
        setAnimation(holder.itemView, position)
    }

    private fun setAnimation(viewToAnimate: View, position: Int) {
        // Binding 0, 1, 2 and then 1 again fades 0, 1 and 2 once each, while the second bind of 1
        // is skipped.
        if (position > lastPosition) {
            viewToAnimate.startAnimation(getAnimation())
            lastPosition = position
        }
    }

    /**
     * A new animation per call, taking alpha from 0 to 1 over 100 ms.
     */
    private fun getAnimation(): Animation = AlphaAnimation(0f, 1f).apply {
        duration = ADD_ANIMATION_FADE_DURATION.toLong()
    }
}
