/*
 * The store holds only a context and passes each call through: the vibrate flag to AppSettings,
 * the preset position to EqPrefs. Every getInstance or get call builds a fresh instance, so no
 * values are cached between callers.
 */
package unnamed

import android.content.Context

/**
 * The selected preset and the vibrate switch, kept where the service and the settings read them:
 * the selected list position in EqPrefs, the vibrate flag in AppSettings.
 */
class PresetSelectionStore private constructor(private val context: Context) {
    /** The vibrate switch, which becomes MusicEffectService.vibrateEnabled. */
    fun isEnabled(): Boolean = AppSettings.getInstance(context).isVibrateEnabled()

    /**
     * Returns the same value as isEnabled, under a second name.
     */
    fun isVibrationEnabled(): Boolean = isEnabled()

    fun getPresetIndex(): Int = EqPrefs.getPresetPosition(context)

    fun setPresetIndex(index: Int) = EqPrefs.setPresetPosition(context, index)

    companion object {
        @JvmStatic
        fun getInstance(context: Context): PresetSelectionStore = PresetSelectionStore(context)

        // A null context makes requireNotNull throw IllegalArgumentException. getInstance's
        // non-null parameter type rules null out before the call.
        @JvmStatic
        fun get(context: Context?): PresetSelectionStore = PresetSelectionStore(requireNotNull(context))
    }
}
