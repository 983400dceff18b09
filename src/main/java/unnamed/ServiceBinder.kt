/*
 * bind both starts and binds the service, so it outlives the binding. The returned Binding keeps
 * the context and connection that unbind needs. Passing the null from a failed bind makes unbind
 * do nothing.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService

/**
 * Starts MusicEffectService, so it keeps running after the screen unbinds, and binds to it.
 */
object ServiceBinder {
    class Binding(val context: Context, val connection: ServiceConnection)

    /** Null when the service cannot be bound. */
    @JvmStatic
    fun bind(activity: Activity, connection: ServiceConnection): Binding? {
        val intent = Intent(activity, MusicEffectService::class.java)
        activity.startService(intent)
        /**
         * When bindService returns false the caller gets null, but the service has already been
         * started by the line above.
         */
        return if (activity.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Binding(activity, connection)
        } else {
            null
        }
    }

    @JvmStatic
    fun unbind(binding: Binding?) {
        binding?.context?.unbindService(binding.connection)
    }
}
