package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import androidx.core.content.ContextCompat

/**
 * Loads resource images scaled (and optionally tinted) and keeps the shared look settings: the
 * values put by a [Builder] are merged into [settings] on apply(), and the image loaded by
 * `instance.load(..).into()` becomes `settings["background"]`.
 */
class ImageLoader private constructor() {

    /** A resource image: [tint] 0 keeps its own colours, [scaleX]/[scaleY] scale its size. */
    class Request(
        val context: Context?,
        val resId: Int,
        val tint: Int,
        val scaleX: Float,
        val scaleY: Float
    )

    class Load(private val request: Request) {
        private var placeholder: Request? = null
        private var crossFade = false

        fun placeholder(request: Request): Load {
            placeholder = request
            return this
        }

        fun crossFade(enabled: Boolean): Load {
            crossFade = enabled
            return this
        }

        /** Shows the placeholder when the image can't be loaded; fades from it when asked. */
        fun into(): Drawable? {
            val placeholderDrawable = placeholder?.let { decode(it) }
            val loaded = decode(request)
            val drawable = if (crossFade && loaded != null && placeholderDrawable != null) {
                TransitionDrawable(arrayOf(placeholderDrawable, loaded)).apply { startTransition(300) }
            } else {
                loaded ?: placeholderDrawable
            }
            synchronized(settings) { settings["background"] = drawable }
            return drawable
        }

        private fun decode(request: Request): Drawable? =
            loadScaledDrawable(request.context, request.resId, request.tint, request.scaleX, request.scaleY)
    }

    class Builder {
        private val values = HashMap<String, Any?>()

        private fun put(key: String, value: Any?): Builder {
            values[key] = value
            return this
        }

        fun setOnBitmap(bitmap: Bitmap?) = put("onBitmap", bitmap)
        fun setOffBitmap(bitmap: Bitmap?) = put("offBitmap", bitmap)
        fun setAnimate(animate: Boolean) = put("animate", animate)
        fun setGradientStart(color: String) = put("gradientStart", color)
        fun setGradientMiddle(color: String) = put("gradientMiddle", color)
        fun setGradientEnd(color: String) = put("gradientEnd", color)
        fun setThemeColor(color: Int) = put("themeColor", color)
        fun setAccentColor(color: Int) = put("accentColor", color)
        fun setBackgroundColor(color: Int) = put("backgroundColor", color)
        fun setPanelBackgroundColor(color: Int) = put("panelBackgroundColor", color)
        fun setBlendBackground(blend: Boolean) = put("blendBackground", blend)
        fun setColorHex(color: String) = put("colorHex", color)
        fun setSeekBarOffColor(color: Int) = put("seekBarOffColor", color)
        fun setSeekBarBackgroundColor(color: Int) = put("seekBarBackgroundColor", color)
        fun setSeekBarThumbOffColor(color: Int) = put("seekBarThumbOffColor", color)
        fun setSeekBarOnColor(color: Int) = put("seekBarOnColor", color)
        fun setSeekBarThumbOnColor(color: Int) = put("seekBarThumbOnColor", color)
        fun setSwitchOnDrawable(drawable: Drawable?) = put("switchOnDrawable", drawable)
        fun setSwitchOffDrawable(drawable: Drawable?) = put("switchOffDrawable", drawable)
        fun setMainBackgroundColor(color: Int) = put("mainBackgroundColor", color)
        fun setCheckOnDrawable(drawable: Drawable?) = put("checkOnDrawable", drawable)
        fun setCheckOffDrawable(drawable: Drawable?) = put("checkOffDrawable", drawable)
        fun setAlternateStyle(alternate: Boolean) = put("alternateStyle", alternate)

        fun apply() {
            synchronized(settings) { settings.putAll(values) }
        }
    }

    fun load(request: Request): Load = Load(request)

    companion object {
        val settings = HashMap<String, Any?>()

        val instance = ImageLoader()

        fun builder(): Builder = Builder()

        fun request(context: Context, resId: Int, tint: Int, scaleX: Float, scaleY: Float) =
            Request(context, resId, tint, scaleX, scaleY)

        /** The resource drawn into a bitmap of its size times the scales; null if it can't be read. */
        fun scaleBitmap(context: Context?, resId: Int, tint: Int, scaleX: Float, scaleY: Float): Bitmap? {
            val drawable = try {
                context?.let { ContextCompat.getDrawable(it, resId) }
            } catch (e: Exception) {
                null
            } ?: return null
            val width = (maxOf(drawable.intrinsicWidth, 1) * scaleX).toInt().coerceAtLeast(1)
            val height = (maxOf(drawable.intrinsicHeight, 1) * scaleY).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, width, height)
            if (tint != 0) {
                drawable.mutate().colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
            }
            drawable.draw(Canvas(bitmap))
            return bitmap
        }

        fun loadScaledDrawable(context: Context?, resId: Int, tint: Int, scaleX: Float, scaleY: Float): Drawable? {
            val bitmap = scaleBitmap(context, resId, tint, scaleX, scaleY) ?: return null
            return BitmapDrawable(context!!.resources, bitmap)
        }
    }
}
