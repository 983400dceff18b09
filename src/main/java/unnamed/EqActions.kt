/*
 * Builds action names on demand from the package name, so for a package p the foreground action is
 * p.action.START_FOREGROUND. Every getInstance call makes a new instance, and the two notification
 * actions come from AppActions.
 */
package unnamed

import android.content.Context

/**
 * Action strings of the notification service. The two notification buttons send the service's
 * own control actions (AppActions), which its controlReceiver registers.
 */
class EqActions private constructor(private val context: Context) {

    fun tenBandChangedAction(): String = "${context.packageName}.action.TEN_BAND_CHANGED"

    fun startForegroundAction(): String = "${context.packageName}.action.START_FOREGROUND"

    fun closeNotificationAction(): String = AppActions.getInstance(context).closeAction()

    fun eqSwitchAction(): String = AppActions.getInstance(context).switchAction()

    companion object {
        @JvmStatic
        fun getInstance(context: Context): EqActions = EqActions(context)
    }
}
