package unnamed

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.TextView

/**
 * Tells whether a notification layout's text needs another colour for the current notification
 * theme (dark in night mode, light otherwise).
 */
class NotificationColorHelper {
    companion object {
        interface TextColorCallback {
            fun onLightThemeChanged(changed: Boolean)
            fun onDarkThemeChanged(changed: Boolean)
        }

        /**
         * Inflates the layout and reads the text colour of the view with this id: "changed" is true
         * when that colour does not stand out on the theme's background (light text on a light
         * shade, dark text on a dark one).
         */
        fun checkTextColor(context: Context, layout: Int, id: Int, callback: TextColorCallback) {
            val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            val textColor = try {
                val view = LayoutInflater.from(context).inflate(layout, null)
                view.findViewById<TextView>(id)?.currentTextColor ?: Color.BLACK
            } catch (e: Exception) {
                AppLog.error(e)
                if (night) Color.BLACK else Color.WHITE
            }
            val lightText = luminance(textColor) > 0.5
            if (night) callback.onDarkThemeChanged(!lightText) else callback.onLightThemeChanged(lightText)
        }

        private fun luminance(color: Int): Double =
            (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255.0
    }
}
