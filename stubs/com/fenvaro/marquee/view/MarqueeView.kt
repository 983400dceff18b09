// Stand-in for the outside edge-light library's sweep view (com.fenvaro.marquee.view.MarqueeView):
// a plain View that draws a sweep-gradient border in the given colours while it is active.
package com.fenvaro.marquee.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View

class MarqueeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.RED)

    var isActive = false
        private set

    fun setActive(active: Boolean) {
        isActive = active
        invalidate()
    }

    fun setColors(colors: IntArray) {
        this.colors = colors
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (!isActive || width == 0 || height == 0) return
        val stroke = 4 * resources.displayMetrics.density
        paint.strokeWidth = stroke
        paint.shader = SweepGradient(width / 2f, height / 2f, colors, null)
        canvas.drawRect(stroke / 2, stroke / 2, width - stroke / 2, height - stroke / 2, paint)
    }
}
