/*
 * Keeps one instance per process and takes the total switch action from AppActions, so the widget
 * and the service use the same string.
 */
package unnamed

import android.content.Context

/**
 * Action strings the widgets send. The total switch action is the service's own switch action,
 * so a widget tap reaches the branch onStartCommand compares with AppActions.switchAction().
 */
class Constants private constructor(private val context: Context) {

    fun totalSwitchAction(): String = AppActions.getInstance(context).switchAction()

    companion object {
        @Volatile
        private var instance: Constants? = null

        // Double-checked locking: the application context of the first caller is kept for the life
        // of the process, and contexts passed later are ignored.
        fun getInstance(context: Context): Constants =
            instance ?: synchronized(Constants::class.java) {
                instance ?: Constants(context.applicationContext ?: context).also { instance = it }
            }
    }
}
