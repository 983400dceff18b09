/*
 * Keeps only the package name and builds each action string on demand. A sender and the service
 * match only when both use the same package name.
 */
package unnamed

import android.content.Context

/**
 * Action strings of the effect service's control broadcasts, prefixed with the package name.
 * The notification's buttons (EqActions) and the 2x2 widget (Constants) send these same strings.
 */
class AppActions private constructor(private val packageName: String) {

    /** Toggles all effects. */
    fun switchAction(): String = "$packageName.action.EFFECT_SWITCH"

    /** Closes the notification and stops the service. */
    fun closeAction(): String = "$packageName.action.CLOSE_SERVICE"

    /** Sent when the service is destroyed. */
    fun destroyAction(): String = "$packageName.action.SERVICE_DESTROYED"

    /** Sent with the extra "totalEnable" when the effects as a whole turn on or off. */
    fun stateChangeAction(): String = "$packageName.action.TOTAL_STATE_CHANGED"

    /**
     * Each call creates a new instance; for example, package "a.b" makes switchAction return
     * "a.b.action.EFFECT_SWITCH".
     */
    companion object {
        @JvmStatic
        fun getInstance(context: Context): AppActions = AppActions(context.packageName)
    }
}
