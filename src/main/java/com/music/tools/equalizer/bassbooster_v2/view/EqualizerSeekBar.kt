/*
 * Converts a whole-dB value to a thumb position along the padded view height and back, and reports
 * changes to one listener. onTouchEvent turns the finger's y into a value with valueAt, the
 * setters change the value from code, and onDraw places the thumb with yFor. All of them share
 * dbValue, which is always kept within MIN_DB..MAX_DB. Colours come from the theme colour and the
 * current ColorSchemeBuilder scheme.
 */
package com.music.tools.equalizer.bassbooster_v2.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import unnamed.ColorSchemeBuilder
import kotlin.math.roundToInt

/**
 * A vertical slider for one equalizer band, in whole dB from MIN_DB (bottom) to MAX_DB (top).
 * Dragging reports each new step (onTick, onProgressChanged with isFinish false) and the final
 * value on release (isFinish true). While the equalizer is off a tap only reports onDisabledClick.
 */
class EqualizerSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * isChangedByUser is true only for touch changes; setValue and setCurrentDBValue report false.
     */
    interface OnSeekBarChangeListener {
        fun onTick()
        fun onProgressChanged(progress: Int, isChangedByUser: Boolean, isFinish: Boolean)
        fun onTrackingStopped()
        fun onDisabledClick()
    }

    private var dbValue = 0
    private var themeColor: Int? = null
    private var eqEnabled = true
    private var listener: OnSeekBarChangeListener? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Sizes are in pixels: a 9 dp thumb radius and a 3 dp track width, scaled by screen density.
     */
    private val density = resources.displayMetrics.density
    private val thumbRadius = 9 * density
    private val trackWidth = 3 * density

    fun setOnSeekBarChangeListener(listener: OnSeekBarChangeListener) {
        this.listener = listener
    }

    /** Moves the slider to a value reported by the service; only the shown value is updated. */
    fun setValue(value: Int) {
        dbValue = clamp(value)
        invalidate()
        listener?.onProgressChanged(dbValue, false, false)
    }

    /** Sets the starting value without telling the listener. */
    fun setInitDbValue(value: Int) {
        dbValue = clamp(value)
        invalidate()
    }

    /** Sets a new band value (for example from a preset), which the listener applies. */
    fun setCurrentDBValue(value: Int) {
        dbValue = clamp(value)
        invalidate()
        listener?.onProgressChanged(dbValue, false, true)
    }

    fun getDBValue(): Int = dbValue

    /** colorRes is the colour resource of the active part; enabled false draws the bar grey. */
    fun setThemeColor(colorRes: Int, enabled: Boolean) {
        themeColor = ContextCompat.getColor(context, colorRes)
        eqEnabled = enabled
        invalidate()
    }

    private fun clamp(value: Int) = value.coerceIn(MIN_DB, MAX_DB)

    /**
     * The track is inset by the thumb radius at both ends, so the thumb is not clipped at the
     * extremes.
     */
    private fun top() = paddingTop + thumbRadius

    private fun bottom() = height - paddingBottom - thumbRadius

    /**
     * The mapping is linear from bottom (MIN_DB) to top (MAX_DB). With top 20 and bottom 320,
     * value 0 gives 320 minus 15/30 of 300, which is 170, the middle.
     */
    private fun yFor(value: Int): Float =
        bottom() - (value - MIN_DB).toFloat() / (MAX_DB - MIN_DB) * (bottom() - top())

    private fun valueAt(y: Float): Int {
        val span = bottom() - top()
        // Before layout, or when the view is too short, span is not positive and the current value
        // is kept.
        if (span <= 0f) return dbValue
        // A y beyond the track is clamped to the ends. With top 20 and bottom 320, y 95 gives
        // fraction 0.75; 0.75 times 30 is 22.5, which rounds to 23, so the value is -15 + 23 = 8.
        val fraction = ((bottom() - y) / span).coerceIn(0f, 1f)
        return MIN_DB + (fraction * (MAX_DB - MIN_DB)).roundToInt()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // While disabled, every event is consumed so the parent sees none, and only the finger
        // lift reports a click.
        if (!eqEnabled) {
            if (event.actionMasked == MotionEvent.ACTION_UP) listener?.onDisabledClick()
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                val value = valueAt(event.y)
                // Listeners hear only real step changes, so moving within one step sends nothing.
                if (value != dbValue) {
                    dbValue = value
                    invalidate()
                    listener?.onTick()
                    listener?.onProgressChanged(dbValue, true, false)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // The final value is always reported on release or cancel, even when it did not
                // change.
                listener?.onProgressChanged(dbValue, true, true)
                listener?.onTrackingStopped()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = (paddingLeft + width - paddingRight) / 2f
        val scheme = ColorSchemeBuilder.current
        // When off the bar is grey; when on it uses the theme colour, then the scheme's progress
        // colour, then white.
        val active = if (eqEnabled) themeColor ?: scheme?.progressColor ?: Color.WHITE else Color.GRAY
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = trackWidth
        paint.color = Color.argb(80, 255, 255, 255)
        canvas.drawLine(cx, top(), cx, bottom(), paint)
        paint.color = active
        // The active part runs from the 0 dB line to the thumb, so it grows upward for a boost and
        // downward for a cut.
        canvas.drawLine(cx, yFor(0), cx, yFor(dbValue), paint)
        val thumbY = yFor(dbValue)
        // The halo, 1.5 times the thumb radius, is drawn only when the bar is on and a scheme
        // exists.
        if (eqEnabled && scheme != null) {
            paint.color = scheme.shadowColor
            canvas.drawCircle(cx, thumbY, thumbRadius * 1.5f, paint)
        }
        paint.color = if (eqEnabled && scheme != null) scheme.thumbColor else active
        canvas.drawCircle(cx, thumbY, thumbRadius, paint)
    }

    companion object {
        const val MIN_DB = -15
        const val MAX_DB = 15
    }
}
