package unnamed

import android.content.Context
import androidx.core.content.ContextCompat
import com.fenvaro.marquee.MarqueeSmallCircleView

object MarqueeHelper {
    /** The edge-light row's small circle shows the current theme's colour. */
    fun initCircleView(context: Context?, view: MarqueeSmallCircleView?) {
        if (context == null || view == null) return
        view.setColor(ContextCompat.getColor(context, ThemeManager.theme.getColorRes()))
    }
}
