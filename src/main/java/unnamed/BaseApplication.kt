package unnamed

import android.app.Activity
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * Base of the app's Application; AbstractApplication.getApplication() returns it once created.
 */
open class BaseApplication : AbstractApplication() {
    /** Screens that are not the app's own pages; the app adds its one-pixel screen. */
    open fun activityClasses(): MutableList<Class<out Activity>> = mutableListOf()
}
