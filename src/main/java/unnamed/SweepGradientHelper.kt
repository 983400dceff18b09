/*
 * Keeps a weak reference to the last MarqueeView it drove, so release can stop that view without
 * holding a finished screen's view in memory. Each update reads the three gradient colours from
 * ImageLoader.settings while locking that map. It applies the colours only when all three are set,
 * and turns the sweep on only while music plays and the activity is not finishing.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.graphics.Color
import com.fenvaro.marquee.view.MarqueeView
import java.lang.ref.WeakReference

/**
 * Drives the main screen's edge-light sweep: it runs while music plays, in the gradient colours
 * set through ImageLoader.builder().setGradientStart/Middle/End.
 */
object SweepGradientHelper {
    private var sweepView: WeakReference<MarqueeView>? = null

    /** Nothing is shared app-wide: each screen's view is driven through update. */
    @JvmStatic
    fun init(app: Application) {
    }

    @JvmStatic
    fun update(activity: Activity, view: MarqueeView?, playing: Boolean) {
        // A null view returns before anything changes, so the previously driven view stays the one
        // that release stops.
        if (view == null) return
        sweepView = WeakReference(view)
        gradientColors()?.let { view.setColors(it) }
        view.setActive(playing && !activity.isFinishing)
    }

    /** Stops the sweep of the last view that was driven. */
    @JvmStatic
    fun release() {
        sweepView?.get()?.setActive(false)
        sweepView = null
    }

    /** start, middle, end and start again, so the sweep closes without a seam; null if unset. */
    private fun gradientColors(): IntArray? {
        val settings = ImageLoader.settings
        val hex = synchronized(settings) {
            listOf(settings["gradientStart"], settings["gradientMiddle"], settings["gradientEnd"])
        }
        // If any entry is missing or is not a string, the view keeps its current colours.
        // Color.parseColor throws IllegalArgumentException on a string it cannot read.
        if (hex.any { it !is String }) return null
        val colors = hex.map { Color.parseColor(it as String) }
        return intArrayOf(colors[0], colors[1], colors[2], colors[0])
    }
}
