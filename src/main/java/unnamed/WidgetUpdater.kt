/*
 * One shared instance remembers which service is attached. update acts only when the caller is
 * that same service, so a service that was detached, or replaced by a later attach, cannot push
 * its state. The field is volatile, so an attach made on one thread is seen by an update running
 * on another.
 */
package unnamed

import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService
import com.music.tools.equalizer.bassbooster_v2.widget.Widget2x2
import com.music.tools.equalizer.bassbooster_v2.widget.Widget4x2

/**
 * Brings everything that shows the effect state up to date after a change in the attached
 * service: the two switch widgets, the notification, and the app (the state-change broadcast with
 * "totalEnable").
 */
class WidgetUpdater private constructor() {
    @Volatile
    private var service: MusicEffectService? = null

    fun attach(service: MusicEffectService) {
        this.service = service
    }

    fun detach(service: MusicEffectService) {
        // Detaching compares by identity: an older service detaching after a newer one attached
        // leaves the newer one in place.
        if (this.service === service) this.service = null
    }

    fun update(service: MusicEffectService, enabled: Boolean) {
        if (this.service !== service) return
        // A widget is refreshed only if its getInstance returns one.
        Widget2x2.getInstance()?.refreshViews(service)
        Widget4x2.getInstance()?.refreshViews(service)
        service.refreshNotification()
        service.sendBroadcast(
            IntentFactory.actionIntent(service, AppActions.getInstance(service).stateChangeAction())
                .putExtra("totalEnable", enabled)
        )
    }

    companion object {
        private val instance = WidgetUpdater()

        @JvmStatic
        fun getInstance(): WidgetUpdater = instance
    }
}
