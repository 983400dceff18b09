/*
 * Draws the normal drawer arrow, then a red dot over it while the indicator flag is set. Changing
 * the flag invalidates the drawable so it is redrawn; setting the same value again does nothing.
 */
package unnamed

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable

/**
 * The drawer's hamburger icon with a red dot at its top right corner while the indicator is on
 * (something new waits in the drawer).
 */
class DrawerToggleIcon(context: Context) : DrawerArrowDrawable(context) {
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private var indicatorEnabled = false

    fun setIndicatorEnabled(enabled: Boolean) {
        if (indicatorEnabled != enabled) {
            indicatorEnabled = enabled
            invalidateSelf()
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (indicatorEnabled) {
            val b = bounds
            // The radius is an eighth of the width, and the centre sits one radius inside the
            // right and top edges, so a 48-wide icon gets a radius-6 dot touching both edges.
            val radius = b.width() / 8f
            canvas.drawCircle(b.right - radius, b.top + radius, radius, dotPaint)
        }
    }
}
