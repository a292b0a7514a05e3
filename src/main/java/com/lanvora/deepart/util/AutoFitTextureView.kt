/*
 * A TextureView that, once given an aspect ratio, measures itself to the largest size with that
 * ratio fitting inside the size the parent offers. Until a ratio is set, it takes the offered size
 * as is; setAspectRatio stores the ratio and requests a layout so onMeasure applies it.
 */
package com.lanvora.deepart.util

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {
    private var ratioWidth = 0
    private var ratioHeight = 0
    /**
     * Only the proportion counts, so 4x3 and 400x300 give the same result; a zero in either
     * argument turns fitting off.
     */
    fun setAspectRatio(width: Int, height: Int) {
        if (width < 0 || height < 0) {
            throw IllegalArgumentException("Size cannot be negative.")
        }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        when {
            ratioWidth == 0 || ratioHeight == 0 -> {
                setMeasuredDimension(width, height)
            }
            // Picks the limiting side with integer math: for ratio 4:3 and 1080x1920 offered,
            // 1920*4/3 = 2560 exceeds 1080, so width stays 1080 and height becomes 1080*3/4 = 810.
            width < height * ratioWidth / ratioHeight -> {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            }
            else -> {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        }
    }
}
