/*
 * Subclasses supply the effect switching, the binder, the icon and the master-side handling, and
 * the shared methods route into them. setEffectEnable and updateEqualizer make the same call into
 * onEffectEnableChanged. showForeground works only through refresh, and prepareStop fixes the
 * order of steps in a stop.
 */
package unnamed

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Base of the effect service. Every effect switch reaches [onEffectEnableChanged] with a type:
 * -1 is the whole effect, -3 the slave sync (the band mode), and the subclass's own codes switch
 * one effect each. onBind hands out [getBinder].
 */
abstract class BaseEqualizerService : Service() {

    abstract fun onEffectEnableChanged(enable: Boolean, type: Int)

    abstract fun onStopService()

    abstract fun getSmallIconRes(): Int

    abstract fun isMasterService(): Boolean

    abstract fun getBinder(): IBinder

    abstract fun onMasterTypeChanged(masterType: MasterType)

    abstract fun onReleaseMasterAudioEffect()

    abstract fun onReleaseSlaveAudioEffect()

    /** Redraws everything that shows the service's state (notification, widgets). */
    abstract fun refresh()

    /**
     * Every bind gets whatever getBinder returns.
     */
    override fun onBind(intent: Intent?): IBinder = getBinder()

    fun setEffectEnable(enable: Boolean, type: Int) {
        onEffectEnableChanged(enable, type)
    }

    fun updateEqualizer(enable: Boolean, type: Int) {
        onEffectEnableChanged(enable, type)
    }

    /** Whether the slave side is open: a subclass that has one says so. */
    open fun isSlaveOpen(): Boolean = false

    /** Puts the service (the one given, normally this one) in the foreground with its notification. */
    fun showForeground(context: Context) {
        (context as? BaseEqualizerService ?: this).refresh()
    }

    /**
     * Before a stop: a master service releases the effects it holds for others, and the service
     * leaves the foreground.
     */
    fun prepareStop() {
        // Effects are released before the service leaves the foreground, and only a master service
        // releases them.
        if (isMasterService()) {
            onReleaseMasterAudioEffect()
        }
        // Passing true also removes the notification.
        stopForeground(true)
    }
}
