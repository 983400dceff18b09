/*
 * Draws a ring of radial bars whose lengths follow live waveform data from an
 * android.media.audiofx.Visualizer. captureListener turns each waveform capture into per-bar pixel
 * offsets in waveData and invalidates. onDraw then draws each bar from the base circle outward, or
 * inward for negative offsets, with a dot at each end. onSizeChanged sets the bar spacing and
 * count from the radius and stroke width, so initView and setRadius must run before layout for the
 * spacing to reflect them.
 */
package com.music.tools.equalizer.bassbooster_v2.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.media.audiofx.Visualizer
import android.util.AttributeSet
import android.view.View

import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

import unnamed.ColorResolver
import unnamed.ScreenUtil
import unnamed.SizeUtils
import unnamed.ThemeManager

class CircleVisualView(context: Context?, attributeSet: AttributeSet)
    : View(context, attributeSet) {
    /**
     * Recomputed in onSizeChanged, where waveData is reallocated to the same length.
     */
    private var barNumber = 10
    private var dataMax = 80
    private var waveData = ByteArray(barNumber)
    private var isVisualizing = true
    /**
     * Integer division makes this 1, so each bar's offset equals the computed magnitude.
     */
    private var barScale = 128 / 80
    private var step = 4
    private var center = FloatArray(2)
    private val paint = Paint()
    /**
     * Radius of the base circle in pixels, including the 6dp gap that setRadius adds.
     */
    private var radius = 0
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // One bar every step degrees, clockwise from the top, handled per quadrant
        for (i in 0 until barNumber) {
            var point1FloatArray: FloatArray
            var point2FloatArray: FloatArray
            // Each branch mirrors the first quadrant's sin/cos into its own quadrant, so every bar
            // starts at (cx + r·sin θ, cy − r·cos θ) for θ = step·i clockwise from the top.
            // Example: step 4 and i = 30 give 120°; the second branch uses 60° and places the
            // point 0.866r right of the centre and 0.5r below it.
            if (step * i <= 90) {
                var x = (radius * Math.sin(Math.PI * step * i / 180)).toFloat()
                var y = (radius * Math.cos((Math.PI * step * i / 180))).toFloat()
                // Scaling by (waveData + radius) / radius extends the bar by waveData pixels along
                // the same ray; a negative byte draws it inward.
                var newX = (waveData[i] + radius) * x / radius
                var newY = (waveData[i] + radius) * y / radius
                var point1 = floatArrayOf(center[0] + x, center[1] - y)
                var point2 = floatArrayOf(center[0] + newX, center[1] - newY)

                point1FloatArray = point1;
                point2FloatArray = point2;
            } else if (step * i <= 180) {
                var x = (radius * Math.sin((Math.PI * (90 - (step * i - 90)) / 180))).toFloat()
                var y = (radius * Math.cos((Math.PI * (90 - (step * i - 90)) / 180))).toFloat()
                var newX = (waveData[i] + radius) * x / radius
                var newY = (waveData[i] + radius) * y / radius
                var point1 = floatArrayOf(center[0] + x, center[1] + y)
                var point2 = floatArrayOf(center[0] + newX, center[1] + newY)

                point1FloatArray = point1;
                point2FloatArray = point2;
            } else if (step * i <= 270) {
                var x = (radius * Math.sin((Math.PI * (step * i - 180) / 180))).toFloat()
                var y = (radius * Math.cos((Math.PI * (step * i - 180) / 180))).toFloat()
                var newX = (waveData[i] + radius) * x / radius
                var newY = (waveData[i] + radius) * y / radius
                var point1 = floatArrayOf(center[0] - x, center[1] + y)
                var point2 = floatArrayOf(center[0] - newX, center[1] + newY)

                point1FloatArray = point1;
                point2FloatArray = point2;
            } else {
                var x = (radius * Math.sin((Math.PI * (90 - (step * i - 270)) / 180))).toFloat()
                var y = (radius * Math.cos((Math.PI * (90 - (step * i - 270)) / 180))).toFloat()
                var newX = (waveData[i] + radius) * x / radius
                var newY = (waveData[i] + radius) * y / radius
                var point1 = floatArrayOf(center[0] - x, center[1] - y)
                var point2 = floatArrayOf(center[0] - newX, center[1] - newY)

                point1FloatArray = point1;
                point2FloatArray = point2;
            }
            canvas?.drawLine(
                (point1FloatArray)[0],
                (point1FloatArray)[1],
                (point2FloatArray)[0],
                (point2FloatArray)[1],
                paint
            )
            // Round dots of half the stroke width cap both ends of the line.
            canvas?.drawCircle(
                (point1FloatArray)[0],
                (point1FloatArray)[1],
                (paint.strokeWidth/2),
                paint
            )
            canvas?.drawCircle(
                (point2FloatArray)[0],
                (point2FloatArray)[1],
                (paint.strokeWidth/2),
                paint
            )
        }


    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both sides become the size that SizeUtils.pickSize returns, and each spec keeps its own
        // mode.
        val newSize = SizeUtils.pickSize(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        )
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.getMode(widthMeasureSpec)),
            MeasureSpec.makeMeasureSpec(newSize, MeasureSpec.getMode(heightMeasureSpec))
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh);
        center[0] = w / 2f
        center[1] = h / 2f
        // Spacing is one bar per two stroke widths of circumference. With radius 200 and stroke 4:
        // 1256.6/8 ≈ 157, so step is 2 and there are 180 bars. A zero radius or stroke (edit mode,
        // where initView returns early) or a ring too large for whole degrees gives one bar a degree.
        step = (360 / (Math.PI * 2 * radius / (paint.strokeWidth * 2f))).toInt().coerceAtLeast(1)
        barNumber = 360 / step
        // The new array drops the previous levels, so all bars have zero length after a resize.
        waveData = ByteArray(barNumber)
    }

    fun initView(context: Context?) {
        if (isInEditMode) {
            return
        }
        // The image is decoded only to read its height and is then recycled.
        var bitmap = BitmapFactory.decodeResource(resources, R.mipmap.home1_bg2_gray)
        setRadius((bitmap.height / 2f).toInt())
        bitmap.recycle()
        paint.strokeWidth = ScreenUtil.Companion.dpToPx(context, 2).toFloat()
        val theme = ThemeManager.theme;
        if (context != null) {
            paint.color = ColorResolver.getColor(context, theme.getColorResId())
        }
    }
    /**
     * Only waveform captures are used; FFT captures are ignored.
     */
    val captureListener: Visualizer.OnDataCaptureListener = object : Visualizer.OnDataCaptureListener {
        override fun onWaveFormDataCapture(
            visualizer: Visualizer?,
            waveform: ByteArray?,
            samplingRate: Int
        ) {

            // setEnable(false) freezes the bars at their last levels without clearing them.
            if (enabled && isVisualizing && waveform != null) {
                var data0 = 0
                var data1 = 0
                var delta = 0
                var i = 0;
                // Reads waveform[i] and waveform[i + 1], so the capture must be longer than
                // barNumber. Example: 100 and 100 give sqrt(20000) ≈ 141, and minus 128 that is 13
                // pixels outward; two zeros give -128, which pulls the bar inward.
                while (i < barNumber) {
                    data0 = waveform[i].toInt()
                    data1 = waveform[i + 1].toInt()
                    delta = Math.sqrt((data0 * data0 + data1 * data1).toDouble()).toInt() - 128
                    waveData[i] = (delta * barScale).toByte()
                    ++i
                }
                invalidate()
            }

        }

        override fun onFftDataCapture(
            visualizer: Visualizer?,
            fft: ByteArray?,
            samplingRate: Int
        ) {


        }
    }

    init {
        initView(context)
    }

    private var enabled = true

    fun setEnable(value: Boolean) {
        enabled = value
    }

    fun setRadius(value: Int) {
        // Adds a 6dp gap outside the given radius. step and barNumber only reflect the change at
        // the next onSizeChanged.
        radius = value + ScreenUtil.Companion.dpToPx(getContext(), 6)
    }

    /**
     * Overrides the theme colour set in initView and redraws at once.
     */
    fun setColor(color: Int) {
        paint.setColor(color)
        invalidate()
    }
}
