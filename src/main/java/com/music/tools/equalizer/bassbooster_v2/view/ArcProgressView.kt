/*
 * Draws a rotary dial: a fixed background image, a wedge of a core image that grows with the
 * current value, and a pointer image at the wedge's end. The value is an angle from 0 to 265
 * degrees. Touch drags, animation frames, percent steps and the progress property all write it and
 * call invalidate, and onDraw reads it back. Percent (0-100) and progress (0-max) are both derived
 * from that angle. setImages has to run before the wedge and pointer appear, because it loads the
 * bitmap that updateShader turns into the fill and sets the radius that places the pointer.
 */
package com.music.tools.equalizer.bassbooster_v2.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin

import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

import unnamed.ColorResolver

/**
 * Registers itself on its own animators, so onAnimationUpdate receives every frame that
 * startProgressAnimation produces.
 */
class ArcProgressView(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet),
    ValueAnimator.AnimatorUpdateListener {


    private var circleDrawable: Drawable?=null
    private var circleResId: Int=0
    private var coreBitmap: Bitmap? = null


    private var centerX = 0f
    private var centerY = 0f
    /**
     * Both resource ids are read from XML attributes, with the launcher icon as the fallback;
     * setImages later overwrites bitmapResId with the core image id.
     */
    private var coreResId: Int
    private var bitmapResId: Int
    private var touchX = 0f
    private var touchY = 0f

    private val rectF: RectF
    /**
     * Inset in pixels (18dp) between the dial radius and the centre of the pointer.
     */
    private val rectInside: Int
    private var radius = 0f
    private var isDraw = false
    private var startX = 0
    private var startY = 0
    /**
     * Raw angle from the previous touch event; ACTION_MOVE turns the difference from it into a
     * change of value.
     */
    private var lastAngle = 0f
    /**
     * True from an accepted ACTION_DOWN until UP or CANCEL. While it is set, onAnimationUpdate
     * cancels any running animation so that it does not overwrite the drag.
     */
    private var pressPin = false
    /**
     * Fixed size from the background image plus 26dp, set once in init. onMeasure, updateShader
     * and the touch centre all use it, and it stays 0 if the background cannot be loaded.
     */
    private var mWidth = 0f
    private var mHeight = 0f
    private val circle: Paint
    private val backgroundDrawable: Drawable?

    interface OnPercentChangeListener {
        fun onDragProgress()
        fun onPercentChanged(percent: Int, fromUser: Boolean)
        fun onTouchRelease()
    }

    init {

        val typedArray =context.obtainStyledAttributes(attributeSet, R.styleable.ArcProgressView)
        coreResId = typedArray?.getResourceId(
            R.styleable.ArcProgressView_arcCoreImage,
            R.mipmap.ic_launcher
        ) ?: R.mipmap.ic_launcher
        bitmapResId = typedArray?.getResourceId(
            R.styleable.ArcProgressView_arcPointerImage,
            R.mipmap.ic_launcher
        ) ?: R.mipmap.ic_launcher
        typedArray?.recycle()
        val density = context.resources.displayMetrics.density
        rectInside = (18 * context.resources.displayMetrics.density).toInt()
        circle = Paint(Paint.ANTI_ALIAS_FLAG)
        rectF = RectF()

        val drawable =ColorResolver.getDrawable(
            getContext(),
            R.mipmap.home_bg_1_2
        )
        backgroundDrawable = drawable
        if (drawable != null) {
            val margin = 26 * density
            mWidth = drawable.intrinsicWidth.toFloat() + margin
            mHeight = drawable.intrinsicHeight.toFloat() + margin
            centerY = mWidth / 2
            // Both centre coordinates are mWidth / 2, so touch angles are measured around
            // (mWidth/2, mWidth/2).
            centerX = centerY

        }
    }

    override fun onDraw(canvas: Canvas) {
        // With no background image, onDraw draws nothing, including the pointer.
        val drawable = backgroundDrawable ?: return
        drawable.bounds = getScaledBounds(drawable, 1.0f)
        drawable.draw(canvas)
        // With useCenter true and the bitmap shader on `circle`, this fills a wedge of the core
        // image. `rectF` stays empty until updateShader has run, so nothing shows before
        // setImages. It starts at 137.5 degrees, where onTouchEvent puts a `value` of 0.
        canvas.drawArc(rectF, 137.5f, value, true, circle)
        val width = getWidth()
        val height = getHeight()
        // The pointer sits on a circle of (radius - rectInside) around the view centre, at the arc's end angle
        val endAngle = ((value + 137.5f) * Math.PI) / 180.0
        // radius stays 0 until setImages or setR sets it. Example: mWidth 300 gives radius 150,
        // and with 18dp = 54px at density 3 the pointer centre sits 96px from the view centre.
        startX = ((width / 2).toDouble() + (radius - rectInside).toDouble() * cos(endAngle)).toInt()
        startY = (height / 2 + (radius - rectInside) * sin(endAngle)).toInt()
        // Centres the pointer drawable on (startX, startY) at its intrinsic size.
        circleDrawable?.bounds = Rect(
            (startX.toFloat() - (circleDrawable?.intrinsicWidth ?: 0).toFloat() / 2.0f).toInt(),
            (startY.toFloat() - (circleDrawable?.intrinsicHeight ?: 0).toFloat() / 2.0f).toInt(),
            (startX.toFloat() - (circleDrawable?.intrinsicWidth ?: 0).toFloat() / 2.0f + (circleDrawable?.intrinsicWidth ?: 0).toFloat()).toInt(),
            (startY.toFloat() - (circleDrawable?.intrinsicHeight ?: 0).toFloat() / 2.0f + ((circleDrawable?.intrinsicHeight ?: 0)).toFloat()).toInt()
        )
        circleDrawable?.draw(canvas)
    }

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's measure specs; the size is fixed from the background drawable in
        // init.
        setMeasuredDimension(mWidth.toInt(), mHeight.toInt())
    }

    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // Re-applies the shader and reports the final percent; notifyPercentChanged only
                // calls the listener if the truncated percent has changed.
                updateShader(coreBitmap)
                invalidate()
                pressPin = false
                notifyPercentChanged()
                onPercentChangeListener?.onTouchRelease()
                return true
            }
            MotionEvent.ACTION_DOWN -> {
                isDraw = true
                touchX = motionEvent.x
                touchY = motionEvent.y
                // Example: a touch straight below the centre gives 90, which falls in the
                // 42.5-137.5 gap and is refused, so the view ignores the rest of that gesture. A
                // touch at 20 becomes 380 and gives a value of 242.5.
                var angle =calculateAngle(
                    centerX,
                    centerY,
                    touchX,
                    touchY
                )
                lastAngle = angle
                // Only touches on the dial's arc are accepted; angles below 42.5 continue the arc past 360
                if (!(angle <= 360.0f && angle >= 137.5f)) {
                    if (angle >= 42.5f) {
                        return false
                    }
                    angle += 360.0f
                }
                value = angle - 137.5f
                pressPin = true
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                touchX = motionEvent.x
                touchY = motionEvent.y
                val angle =
                    calculateAngle(centerX, centerY, touchX, touchY)
                // Wrapping the jump keeps a drag continuous across 0/360: moving from 355 to 5
                // gives -350, which is corrected to +10.
                var delta = angle - lastAngle
                if (delta < -270.0f) {
                    delta += 360.0f
                } else if (delta > 270.0f) {
                    delta -= 360.0f
                }
                lastAngle = angle
                value += delta
                // The clamp works on accumulated deltas, so after dragging past an end the value
                // follows the finger's further movement, not its absolute position.
                if (value > 265.0f) {
                    value = 265.0f
                }
                if (value < 0.0f) {
                    value = 0.0f
                }
                invalidate()
                notifyPercentChanged()
                onPercentChangeListener?.onDragProgress()
                return true
            }
            else -> return true
        }
    }

    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        // Stops parent containers such as scroll views from intercepting any event, so a drag
        // stays with the dial.
        parent.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(motionEvent)
    }

    fun notifyPercentChanged() {
        // Example: a value of 132.5 gives 50. fromUser is isDraw, which only ACTION_DOWN sets and
        // which is never reset to false.
        val newPercent = (value / 265.0f * 100.0f).toInt()
        if (newPercent != percent) {
            percent = newPercent
            onPercentChangeListener?.onPercentChanged(newPercent, isDraw)
        }
    }

    /**
     * Decodes the core image, loads the pointer drawable, sets radius to half the fixed width and
     * then builds the fill shader. An OutOfMemoryError is printed and swallowed, and coreBitmap
     * keeps its earlier image if decoding fails.
     */
    fun setImages(resCenterId: Int, resIdDialPointerCircle: Int) {
        try {
            bitmapResId = resCenterId
            circleResId = resIdDialPointerCircle
            coreBitmap =
                BitmapFactory.decodeResource(resources, resCenterId)
            circleDrawable = ColorResolver.getDrawable(context, resIdDialPointerCircle)
            radius = mWidth / 2.0f
            updateShader(coreBitmap)
            invalidate()
        } catch (e: OutOfMemoryError) {
            e.printStackTrace()
        }
    }

    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // A held finger takes priority over a running animation.
        if (pressPin) {
            valueAnimator.cancel()
        } else {
            // animatedValue is cast to Float?, so a null frame leaves value unchanged.
            setValueAnim(valueAnimator.animatedValue as Float?)
        }
    }

    // Angle in degrees of the point (x, y) around the centre (cx, cy)
    fun calculateAngle(cx: Float, cy: Float, x: Float, y: Float): Float {
        // Screen y grows downward, so for a non-zero dx angles run clockwise from the positive x
        // axis within 0..360. Straight down is 90, while straight up comes back as -90 rather than
        // 270; ACTION_DOWN lifts that to 270, and the wrap in ACTION_MOVE absorbs it.
        val dx = x - cx
        val dy = y - cy
        val angle = if (dx != 0.0f) {
            val tan = abs(dy / dx)
            if (dx > 0.0f) if (dy >= 0.0f) atan(tan.toDouble()) else 2 * Math.PI - atan(tan.toDouble())
            else if (dy >= 0.0f) Math.PI - atan(tan.toDouble()) else atan(tan.toDouble()) + Math.PI
        } else if (dy > 0.0f) Math.PI / 2 else -Math.PI / 2
        return (angle * 180 / Math.PI).toFloat()
    }

    fun getScaledBounds(drawable: Drawable, scale: Float): Rect {
        // With scale 1.0, as onDraw uses it, the drawable keeps its intrinsic size, and the bounds
        // go negative if the view is smaller than the drawable.
        val intrinsicWidth = drawable.intrinsicWidth.toFloat() * scale
        val intrinsicHeight = drawable.intrinsicHeight.toFloat() * scale
        // Centres the drawable, scaled by `scale`, inside the current view bounds.
        val left = (width.toFloat() - intrinsicWidth) / 2.0f
        val top = (height.toFloat() - intrinsicHeight) / 2.0f
        return Rect(
            left.toInt(),
            top.toInt(),
            (left + intrinsicWidth).toInt(),
            (top + intrinsicHeight).toInt()
        )
    }

    private fun setValueAnim(f: Float?) {
        if (f != null) {
            value = f
            invalidate()
        }
    }

    fun updateShader(bitmap: Bitmap?) {
        if (bitmap != null) {
            // imageRect and containerRect are the same size, so the matrix only translates,
            // centring the bitmap in the mWidth × mHeight box. Example: a 200×200 bitmap in a
            // 300-wide view gives rectF (50, 50, 250, 250) as the oval for drawArc. The shader
            // shifts by the same amount, so the wedge shows the matching part of the image. A null
            // bitmap changes nothing.
            val matrix = Matrix()
            val imageRect = RectF(
                0.0f,
                0.0f,
                bitmap.width.toFloat(),
                bitmap.height.toFloat()
            )
            val halfImageWidth = (imageRect.width() / 2.0f)
            val halfImageHeight = (imageRect.height() / 2.0f)
            val containerRect = RectF(
                mWidth / 2.0f - halfImageWidth,
                mHeight / 2.0f - halfImageHeight,
                mWidth / 2.0f + halfImageWidth,
                mHeight / 2.0f + halfImageHeight
            )
            matrix.setRectToRect(imageRect, containerRect, Matrix.ScaleToFit.CENTER)
            val bitmapShader =
                BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            bitmapShader.setLocalMatrix(matrix)
            circle.shader = bitmapShader
            matrix.mapRect(rectF, imageRect)
        }
    }

  /**
   * Holds one listener at a time; setting another replaces it, and passing null removes it.
   */
  private var onPercentChangeListener: OnPercentChangeListener? = null
    private var animator: ValueAnimator? = null


    var percent = 0
        private set
    /**
     * Scale for progress and startProgressAnimation; it must not be 0, because percent uses
     * integer division by it.
     */
    private var max = 1000

    public fun setMaxValue(value: Int) {
        max = value
    }

    public fun setOnPercentChangeListener(onPercentChangeListener: OnPercentChangeListener?) {
        this.onPercentChangeListener = onPercentChangeListener
    }

    private var value: Float = 0f

    /**
     * Reads the current angle scaled to 0..max, so value 132.5 with max 1000 gives 500. Writing it
     * animates from 0 over 500 ms.
     */
    public var progress: Int
        get() = (value / 265.0f * max).toInt()
        set(progress) {
            startProgressAnimation(progress, true)
        }

    fun startProgressAnimation(progress: Int, animate: Boolean) {
        // With a max of 1000, an input of 500 gives 132.5. `value` and `percent` hold the target
        // at once, but the animation then replays from 0.
        // The percent comes from the input itself: back from `value`, 530 would give 52.99 and 52.
        value = ((progress.toFloat() * 1.0f) / max) * 265.0f
        percent = progress * 100 / max
        // Cancelling the previous animator stops two animations from writing value at the same
        // time.
        if (animator != null) {
            animator?.cancel()
            animator = null
        }
        animator = ValueAnimator.ofFloat(0.0f, value)
        // When `animate` is false, the duration is 0 and the dial jumps straight to the target.
        animator?.duration = (if (animate) 500 else 0).toLong()
        animator?.interpolator = AccelerateDecelerateInterpolator()
        animator?.addUpdateListener(this)
        animator?.start()
    }

    fun updateProgress(progress: Int, animate: Boolean) {
        startProgressAnimation(progress, animate)
    }

    /**
     * Steps percent by one and sets the angle to match at once, with no animation and no listener
     * call. Example: 50 becomes 51 and value becomes 135.15. A running animation keeps overwriting
     * value until it ends.
     */
    fun incrementPercent() {
        if (percent < 100) {
            percent += 1
            value = 265.0f * ((percent.toFloat() * 1.0f) / 100.0f)
            invalidate()
        }
    }

    /**
     * Works like incrementPercent in the other direction and stops at 0.
     */
    fun decrementPercent() {
        if (percent > 0) {
            percent -= 1
            value = 265.0f * ((percent.toFloat() * 1.0f) / 100.0f)
            invalidate()
        }
    }

    /**
     * Radius used to place the pointer; setImages overwrites it with mWidth / 2.
     */
    public fun getR(): Float {
        return radius
    }

    public fun setR(f: Float) {
        radius = f
    }

    /**
     * startX and startY are recomputed on every onDraw, so values set through setX1 or setY1 last
     * only until the next draw.
     */
    public fun getX1(): Int {
        return startX
    }

    public fun setX1(i: Int) {
        startX = i
    }

    public fun getY1(): Int {
        return startY
    }

    public fun setY1(i: Int) {
        startY = i
    }
}
