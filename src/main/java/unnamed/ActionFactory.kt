/*
 * Maps the main screen's names onto action strings the service already defines: one constant from
 * MusicEffectService and two from AppActions.
 */
package unnamed

import android.content.Context
import com.music.tools.equalizer.bassbooster_v2.service.MusicEffectService

/**
 * The service's broadcasts that MainActivity listens for, under the names MainActivity uses.
 */
class ActionFactory private constructor(private val context: Context) {
    /** Sent by the service after a preset was picked from the preset widget. */
    fun presetChangedAction(): String = MusicEffectService.ACTION_PRESET_CHANGE

    /** Sent by the service with the "totalEnable" extra when all effects are switched together. */
    fun totalEnableAction(): String = AppActions.getInstance(context).stateChangeAction()

    /** Sent by the service when it is destroyed; the main screen then closes. */
    fun exitAction(): String = AppActions.getInstance(context).destroyAction()

    /**
     * Each call builds a new instance that keeps the application context when there is one, and
     * otherwise the given context.
     */
    companion object {
        @JvmStatic
        fun getInstance(context: Context): ActionFactory = ActionFactory(context.applicationContext ?: context)
    }
}
