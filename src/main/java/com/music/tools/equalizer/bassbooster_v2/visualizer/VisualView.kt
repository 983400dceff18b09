/*
 * Draws visualizer frames into an offscreen bitmap that is kept between draws, so older output
 * fades instead of vanishing. captureListener stores each waveform or FFT capture and invalidates
 * the view. onDraw then runs every renderer on the latest FFT data, darkens the whole bitmap and
 * copies it to the screen.
 */
package com.music.tools.equalizer.bassbooster_v2.visualizer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.media.audiofx.Visualizer
import android.util.AttributeSet
import android.view.View

import unnamed.DefaultRenderer
import unnamed.FftData
import unnamed.Renderer

class VisualView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var waveData: ByteArray? = null
    private var fftData: ByteArray? = null
    private lateinit var mRenderers: HashSet<Renderer>
    private var bitmap: Bitmap? = null
    private var canvas: Canvas? = null
    private lateinit var mMatrix: Matrix
    private val flashPaint = Paint()
    private val multiplyPaint = Paint()
    private val bounds = Rect()
    var mFlash = false

    val captureListener: Visualizer.OnDataCaptureListener = object : Visualizer.OnDataCaptureListener {
        override fun onWaveFormDataCapture(visualizer: Visualizer, bytes: ByteArray, samplingRate: Int) {
            setWaveData(bytes)
        }

        override fun onFftDataCapture(visualizer: Visualizer, bytes: ByteArray, samplingRate: Int) {
            setFftData(bytes)
        }
    }

    /**
     * This block runs after the property initializers declared above it, which init() relies on
     * for its paints.
     */
    init {
        init()
    }

    private fun addDefaultRenderer() {
        val p = Paint()
        p.strokeWidth = 2f
        p.isAntiAlias = true
        p.color = Color.parseColor("#cac6c0")
        addRenderer(DefaultRenderer(3, p, true))
    }

    fun addRenderer(renderer: Renderer) {
        // Because the renderers are kept in a HashSet, a renderer equal to one already added is
        // ignored, and render order is unspecified.
        mRenderers.add(renderer)
    }

    private fun init() {
        mMatrix = Matrix()
        waveData = null
        fftData = null
        flashPaint.color = Color.argb(122, 255, 255, 255)
        multiplyPaint.color = Color.argb(238, 255, 255, 255)
        // A multiply with near-opaque white scales every channel and the alpha by about 238/255 on
        // each draw, so a fully opaque pixel halves in about ten frames.
        multiplyPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
        mRenderers = HashSet()
        addDefaultRenderer()
    }

    fun setWaveData(data: ByteArray?) {
        waveData = data
        invalidate()
    }

    fun setFftData(data: ByteArray?) {
        fftData = data
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn until a waveform capture arrives, even when FFT data is present,
        // although the renderers only receive the FFT data.
        if (waveData == null) return
        bounds[0, 0, width] = height
        // The bitmap is created once, at the first draw with a positive size, and keeps that size
        // afterwards.
        if (bitmap == null && width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        if (this.canvas == null && bitmap != null) {
            this.canvas = Canvas(bitmap!!)
        }
        fftData?.let {
            val fftBytes = FftData(it)
            for (renderer in mRenderers) {
                this.canvas?.let { can ->
                    renderer.render(can, fftBytes, bounds)
                }
            }
        }
        // This darkens the new output together with the older frames, so everything fades by one
        // step per draw.
        this.canvas?.drawPaint(multiplyPaint)
        if (mFlash) {
            // The flash is one-shot: it is cleared on the draw that shows it, and the white
            // overlay then fades with the rest of the bitmap.
            mFlash = false
            this.canvas?.drawPaint(flashPaint)
        }
        bitmap?.let {
            canvas.drawBitmap(it, mMatrix, null)
        }
    }
}
