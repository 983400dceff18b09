/*
 * Keeps one checked flag that onDraw turns into a track colour and a thumb side. A click runs
 * toggle, which notifies the listener, while setIsShow changes only what is drawn. The on colour
 * can be replaced; the off colour is fixed. A separate helper writes the visualizer preference and
 * MainActivity's flag directly.
 */
package com.music.tools.equalizer.bassbooster_v2.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity

/**
 * An on/off switch: a rounded track in the on colour (grey when off) with a white thumb at the
 * right (on) or left (off). A tap toggles it and tells the listener; setIsShow only shows a state.
 */
class SwitchButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    fun interface OnChangeListener {
        fun onChanged(checked: Boolean)
    }

    private var checked = false
    /**
     * This is the on colour until setOnColor replaces it.
     */
    private var onColor = Color.parseColor("#68d6ff")
    private val offColor = Color.parseColor("#5a5a5a")
    private var listener: OnChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    init {
        isClickable = true
        // Every click goes through toggle, so a tap always reaches the listener.
        setOnClickListener { toggle() }
    }

    fun isChecked(): Boolean = checked

    /** Shows the state without telling the listener. */
    fun setIsShow(show: Boolean) {
        // Redraws only when the state actually changes.
        if (checked != show) {
            checked = show
            invalidate()
        }
    }

    /** Flips the state, tells the listener and returns the new state. */
    fun toggle(): Boolean {
        checked = !checked
        invalidate()
        listener?.onChanged(checked)
        return checked
    }

    fun setOnchangeListener(listener: OnChangeListener?) {
        this.listener = listener
    }

    /** The track colour of the on state (a colour int). */
    fun setOnColor(color: Int) {
        onColor = color
        invalidate()
    }

    /**
     * Saves the visualizer choice ("is_vitulizer" in "setting_preference", which the tabs read)
     * and makes it MainActivity.visualizerOn.
     */
    fun setPreferenceIsVitulizer(enabled: Boolean) {
        context.getSharedPreferences("setting_preference", Context.MODE_PRIVATE)
            .edit().putBoolean("is_vitulizer", enabled).apply()
        MainActivity.visualizerOn = enabled
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Asks for 44 by 24 dp; resolveSize keeps an exact size from the parent and shrinks to fit
        // an at-most limit.
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize((44 * density).toInt(), widthMeasureSpec),
            resolveSize((24 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        // Using half the height as the radius gives round track ends; the thumb is 80% of that
        // radius, leaving a margin.
        val radius = h / 2
        paint.color = if (checked) onColor else offColor
        rect.set(0f, 0f, w, h)
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.color = Color.WHITE
        // The thumb centre sits one radius from the right edge when on and one radius from the
        // left edge when off.
        val cx = if (checked) w - radius else radius
        canvas.drawCircle(cx, radius, radius * 0.8f, paint)
    }
}
