/*
 * Builds one filter with both song actions, which ActionNames derives from the context, and
 * registers the receiver with it. unregister may be called whether or not register ran, because a
 * receiver that is not registered is ignored.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build

/**
 * Registers a receiver for the song-changed and song-cleared broadcasts of ActionNames.
 */
class ReceiverHelper {
    fun register(context: Context, receiver: BroadcastReceiver) {
        val filter = IntentFilter().apply {
            addAction(ActionNames.songChangedAction(context))
            addAction(ActionNames.songClearedAction(context))
        }
        // From API level 33 the receiver is registered as not exported, so broadcasts sent by
        // other apps do not reach it. Older levels use the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    fun unregister(context: Context, receiver: BroadcastReceiver) {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
            // never registered
        }
    }
}
