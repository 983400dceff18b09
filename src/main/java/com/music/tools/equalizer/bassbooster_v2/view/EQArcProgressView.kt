/*
 * Draws a dial whose sweep runs clockwise through 270 degrees in 18-degree steps. Two theme-tinted
 * bitmap layers are painted as wedges of that sweep, with a thumb drawable at the wedge's end.
 * Touch angles around a pivot taken from a background bitmap move the sweep by relative deltas,
 * and release snaps it to the nearest step, which onDraw reports to the listener while the view is
 * static. A main-looper Handler eases the sweep toward targetValue over 20 frames about 20 ms
 * apart, with onDraw re-posting each frame until the handler switches to static.
 */
package com.music.tools.equalizer.bassbooster_v2.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.OvershootInterpolator
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R
import unnamed.ColorResolver
import unnamed.ThemeManager
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin

class EQArcProgressView(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {
    private val accentPaint = Paint()

        init {
            accentPaint.setColor(Color.YELLOW)
    }

    // Touch / angle tracking
    private var lastAngle = 0f
    /**
     * Radius of the thumb's circular path, set to half the measured width by loadBitmaps and zero
     * until then.
     */
    var r = 0f
    private var touchX = 0f
    private var touchY = 0f
    /**
     * Pivot for touch angles; both coordinates come from the background bitmap's width, so the
     * pivot sits width/2 below the top.
     */
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Thumb center in view pixels, rewritten on every onDraw.
     */
    var x1 = 0
    var y1 = 0

    /**
     * Easing factors for the 20 animation frames; each frame's sweep is targetValue times one
     * entry.
     */
    private val easeTable
             = FloatArray(20)

    // Bitmap layers
    private var outerBitmap: Bitmap? = null
    private var innerBitmap: Bitmap? = null
    private var thumbDrawable: Drawable? = null

    // Shader paints for the two arc layers
    private val outerPaint: Paint
    private val innerPaint: Paint

    // Bounding rects for the two arc layers
    private val outerRect: RectF
    private val innerRect: RectF

    // Config
    private var viewHeight = 0f
    private var viewWidth = 0f
    /**
     * Distance of the thumb's center inside r, 14dp converted to pixels in init.
     */
    private var thumbInset = 0

    // Background resource ids
    var bgDefault = 0
    var bgDefault1 = 0

    // Touch interaction state
    private var pressed = false
    /**
     * IDLE draws no sweep and ignores touch, ANIMATING lets the handler drive angle, and STATIC
     * accepts touch and reports steps.
     */
    private val STATE_IDLE = 1
    private val STATE_ANIMATING = 2
    private val STATE_STATIC = 3
    private var state = STATE_IDLE
    private var lastStep = 0

    // Snap/ease animation
    private val animHandler: Handler
    /**
     * Next easeTable entry; only reset and setNotAnimValue rewind it, so startAnimation after a
     * finished run goes straight to static.
     */
    private var animIndex = 0

    // Current sweep angle in degrees
    private var angle = 0f

    private var percentChangeListener: OnPercentChangeListener? = null

    init {

        val mainLooper = Looper.getMainLooper()
        // Each message advances one frame: while entries remain it applies the next factor and
        // redraws, and onDraw queues the next message 20 ms later. The message after the last
        // entry sets the static state and rebuilds the shaders, so a run takes 21 messages.
        animHandler = object : Handler(mainLooper) {
            override fun handleMessage(msg: Message) {
                if (animIndex < easeTable.size) {
                    if (STATE_ANIMATING == state) {
                        angle = targetValue * easeTable[animIndex]
                    }
                    animIndex += 1
                    invalidate()
                } else {
                    state = STATE_STATIC
                    updateShaders()
                    invalidate()
                }
            }
        }

        val ta = context.obtainStyledAttributes(attrs, R.styleable.ArcProgressView)
        bgDefault = ta?.getResourceId(R.styleable.ArcProgressView_arcCoreImage, R.mipmap.ic_launcher) ?: R.mipmap.ic_launcher
        ta?.recycle()


        val density = context.resources.displayMetrics.density
        thumbInset = (14 * density).toInt()

        outerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        innerPaint = Paint(Paint.ANTI_ALIAS_FLAG)


        outerRect = RectF()
        innerRect = RectF()

        // Decoded only to read its pixel size, which fixes the measured size and the touch pivot;
        // it is recycled at once. If decoding fails both sizes stay 0 and the view measures 0 by
        // 0.
        val bg = BitmapFactory.decodeResource(
            getResources(), R.mipmap.home_bg_1_3
        )
        bg?.let {
            viewWidth = it.width.toFloat()
            viewHeight = it.height.toFloat()
            centerX = viewWidth / 2
            centerY = centerX
            bg.recycle()
        }

        // With tension 0 the overshoot curve reduces to the cubic ease-out 1 + (t - 1)^3; sampling
        // t = 0.05 to 1.0 gives a first factor of about 0.143 and a last of 1.0, so the final
        // frame lands on targetValue.
        val interpolator = OvershootInterpolator(0.0f)
        for (i in easeTable.indices) {
            easeTable[i] = interpolator.getInterpolation((1.0f * (i + 1)) * 0.05f)
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Stop parent views from intercepting touches meant for this view.
        parent.requestDisallowInterceptTouchEvent(true)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Rounds angle to the nearest multiple of 18, with a remainder of exactly 9 rounding down: 99
     * becomes 90 (step 5) and 100 becomes 108 (step 6). It redraws only when the angle moved, and
     * that static draw delivers onStepChanged.
     */
    private fun snapToStep() {
        if (angle > 270.0f) {
            angle = 270.0f
        }
        val mod = angle % 18.0f
        if (mod != 0.0f) {
            if (mod <= 9.0f) {
                angle -= mod
            } else {
                angle += 18.0f - mod
            }
            updateShaders()
            invalidate()
        }
    }

    /**
     * Returns degrees measured clockwise from the positive x axis, since screen y grows downward,
     * matching Canvas.drawArc. A point at dx = -1, dy = 1 gives 180 - 45 = 135, the dial's zero.
     */
    private fun computeAngle(cx: Float, cy: Float, x: Float, y: Float): Float {
        val dx = x - cx
        val dy = y - cy
        val rad: Double
        rad = if (dx != 0.0f) {
            // General case: angle in [0°, 360°) from the quadrant of (dx, dy).
            val tanAngle = abs(dy / dx).toDouble()
            if (dx > 0) {
                if (dy >= 0) atan(tanAngle) else 2.0 * Math.PI - atan(tanAngle)
            } else {
                if (dy >= 0) Math.PI - atan(tanAngle) else atan(tanAngle) + Math.PI
            }
        } else {
            // Vertical touch (dx == 0): dy > 0 → 90°, otherwise → -90°
            if (dy > 0) Math.PI / 2.0 else -Math.PI / 2.0
        }
        // Straight up yields -90 rather than 270; the +360 branch in ACTION_DOWN and the 360 wrap
        // in ACTION_MOVE treat both alike.
        return (rad * 180 / Math.PI).toFloat()
    }

    /**
     * Returns to idle and rewinds the animation to its first frame.
     */
    fun reset() {
        pressed = false
        state = STATE_IDLE
        animIndex = 0
    }

    /**
     * Each loaded bitmap is mapped unscaled to the view's center, because source and target have
     * the same size, and becomes a clamped shader. The mapped rect is the oval passed to drawArc,
     * so the wedge matches the image bounds. SRC_IN recolors every non-transparent pixel with the
     * theme tint while keeping its alpha.
     */
    private fun updateShaders() {
        outerBitmap?.let {
            val outerMatrix = Matrix()
            val bw = it.width.toFloat()
            val bh = it.height.toFloat()
            val source = RectF(0f, 0f, bw, bh)
            val target = RectF(
                viewWidth / 2 - bw / 2,
                viewHeight / 2 - bh / 2,
                viewWidth / 2 + bw / 2,
                viewHeight / 2 + bh / 2
            )
            outerMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER)
            val outerShader = BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            outerShader.setLocalMatrix(outerMatrix)
            outerPaint.shader = outerShader
            outerPaint.colorFilter =
                PorterDuffColorFilter(ThemeManager.theme.tintColor, PorterDuff.Mode.SRC_IN)
            outerMatrix.mapRect(outerRect, source)
        }

        innerBitmap?.let {
            val innerMatrix = Matrix()
            val bw = it.width.toFloat()
            val bh = it.height.toFloat()
            val source = RectF(0f, 0f, bw, bh)
            val target = RectF(
                viewWidth / 2 - bw / 2,
                viewHeight / 2 - bh / 2,
                viewWidth / 2 + bw / 2,
                viewHeight / 2 + bh / 2
            )
            innerMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER)
            val innerShader = BitmapShader(it, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

            innerShader.setLocalMatrix(innerMatrix)
            innerPaint.shader = innerShader
            innerPaint.setColorFilter(
                PorterDuffColorFilter(
                    ThemeManager.theme.tintColor, PorterDuff.Mode.SRC_IN
                )
            )
            // Store mapped rect for onDraw
            innerMatrix.mapRect(innerRect, source)
        }
    }

    /**
     * Must run before the layers or thumb can appear, since the bitmaps, thumb and r start empty.
     */
    fun loadBitmaps(targetW: Int, targetH: Int, thumbRes: Int) {
        outerBitmap = BitmapFactory.decodeResource(
            getResources(), R.mipmap.home1_bg_gray
        )
        innerBitmap = BitmapFactory.decodeResource(
            getResources(), R.mipmap.home_bg_1_3
        )
        thumbDrawable = ColorResolver.getDrawable(getContext(), thumbRes)
        r = viewWidth / 2.0f
        updateShaders()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The wedges start at 134 degrees, the thumb uses 136 and touch uses 135 as zero; all sit
        // lower left, measured clockwise from three o'clock.
        val startAngle = 134.0f
        val sweep = if (state == STATE_IDLE) 0.0f else angle

        canvas.drawArc(outerRect, startAngle, sweep, true, outerPaint)
        canvas.drawArc(innerRect, startAngle, sweep, true, innerPaint)

        // Draw thumb at arc end
        val thumbCenterX = (width / 2).toDouble()
        val thumbRadius = r - thumbInset
        // Sweep 0 puts the thumb at 136 degrees, lower left; sweep 270 puts it at 406, that is 46
        // degrees, lower right.
        val thumbAngleRad = (sweep + 136) * Math.PI / 180
        x1 = (thumbCenterX + thumbRadius * cos(thumbAngleRad)).toInt()
        val thumbCenterY = height / 2 + (r - thumbInset) * sin(thumbAngleRad)
        y1 = thumbCenterY.toInt()
        thumbDrawable?.let {
            it.setBounds(
                (x1 - it.intrinsicWidth / 2.0f).toInt(),
                (y1 - it.intrinsicHeight / 2.0f).toInt(),
                (x1 - it.intrinsicWidth / 2.0f + it.intrinsicWidth).toInt(),
                (y1 - it.intrinsicHeight / 2.0f + it.intrinsicHeight).toInt()
            )
            it.draw(canvas)
        }

        // While static, every draw whose rounded angle is a multiple of 18 reports the step, so
        // the same step can arrive repeatedly; 90 degrees reports step 5.
        val m = Math.rint(angle.toDouble())
        if (state == STATE_STATIC) {
            percentChangeListener?.let {
                if (m % 18.0 == 0.0) {
                    lastStep = (m / 18.0).toInt()
                    it.onStepChanged(lastStep, pressed)
                }
            }
        }
        // Each frame drawn while animating queues the next handler message.
        if (state == STATE_ANIMATING) {
            animHandler.sendEmptyMessageDelayed(1, 20L)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (state == STATE_IDLE || state == STATE_ANIMATING) return true
        when (event.getAction()) {
            MotionEvent.ACTION_DOWN -> {
                pressed = true
                touchX = event.getX()
                touchY = event.getY()
                val raw = computeAngle(centerX, centerY, touchX, touchY)
                lastAngle = raw
                // Press places the sweep absolutely: raw 135..360 maps to 0..225 and raw below 45
                // maps to 225..270, so raw 30 gives 30 + 360 - 135 = 255.
                if (raw <= 360.0f && raw >= 135.0f) {
                    angle = raw
                    angle -= 135f
                    invalidate()
                    return true
                }
                // Angles below 45° wrap past 360°; the gap between 45° and 135° is ignored

                if (raw >= 45.0f) return false
                angle = raw + 360f
                angle -= 135f
                invalidate()
            }

            MotionEvent.ACTION_MOVE -> {
                touchX = event.getX()
                touchY = event.getY()
                val raw = computeAngle(centerX, centerY, touchX, touchY)
                // Drags move the sweep by the change in angle rather than jumping to the finger;
                // crossing the 0/360 seam is unwrapped, so 350 to 10 gives -340 + 360 = 20.
                var delta = raw - lastAngle
                if (delta < -270.0f) {
                    delta += 360f
                } else if (delta > 270.0f) {
                    delta -= 360f
                }
                lastAngle = raw
                angle += delta
                if (angle > 270.0f) angle = 270.0f
                if (angle < 0.0f) angle = 0.0f
                invalidate()
                if (percentChangeListener != null) {
                    percentChangeListener!!.onAngleChanged()
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> snapToStep()
        }
        return true
    }

    private var targetValue = 0f


    /**
     * Eases toward targetValue, which value's setter supplies, starting from the current
     * animIndex; call reset first to replay from the start.
     */
    fun startAnimation() {
        state = STATE_ANIMATING
        animHandler.sendEmptyMessage(1)
    }

    /**
     * Jumps to the static state at 18 * step degrees without animating; step is not clamped to
     * 0..15.
     */
    fun setNotAnimValue(step: Int) {
        pressed = false
        state = STATE_STATIC
        angle = (18 * step).toFloat()
        animIndex = 0
        invalidate()
    }


    /**
     * Getter truncates, so 107 degrees mid-drag reads as step 5; the setter stores the animation
     * target and also sets angle directly.
     */
    var value: Int
        get() = (angle / 18).toInt()
        set(step) {
            pressed = false
            targetValue = (18 * step).toFloat()
            angle = targetValue
            invalidate()
        }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        // Ignores the parent's constraints and always uses the background bitmap's size.
        setMeasuredDimension(viewWidth.toInt(), viewHeight.toInt())
    }

    fun setIdleState() {
        state = STATE_IDLE
    }

    fun setOnPercentChangeListener(listener: OnPercentChangeListener?) {
        percentChangeListener = listener
    }

    /**
     * onAngleChanged fires on each drag move without a value; onStepChanged gives the settled
     * step, 0..15 within the dial's range, with pressed true after a touch and false after reset
     * or a programmatic set.
     */
    interface OnPercentChangeListener {
        fun onStepChanged(step: Int, pressed: Boolean)

        fun onAngleChanged()
    }

    companion object
}
