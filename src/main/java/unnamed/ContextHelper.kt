/*
 * Keeps one process-wide Application set by install; reading application before install throws
 * UninitializedPropertyAccessException.
 */
package unnamed

import android.app.Application

/**
 * Holds the application, for code that has no Context of its own.
 */
object ContextHelper {
    lateinit var application: Application
        private set

    @JvmStatic
    fun install(app: Application) {
        application = app
    }
}
