/*
 * Makes the window's status bar transparent when asked; with false it leaves the current status
 * bar colour as it is.
 */
package unnamed

import android.app.Activity
import android.graphics.Color

/**
 * Lets a screen draw behind a transparent status bar; its root view (fitsSystemWindows) keeps the
 * content below the bar.
 */
object EdgeHelper {
    @JvmStatic
    fun apply(activity: Activity, transparentStatusBar: Boolean) {
        if (transparentStatusBar) {
            activity.window.statusBarColor = Color.TRANSPARENT
        }
    }
}
