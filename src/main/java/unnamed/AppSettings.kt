/*
 * Each call reads or writes through EqPrefs.prefs(context), so nothing is cached and every
 * instance sees the same values. Setters use apply, so a change is visible at once and reaches
 * disk later. When a key is unset, the defaults are theme 0, EQ and vibrate on, and bass and
 * virtualizer off.
 */
package unnamed

import android.content.Context

/**
 * App-level switches and selections, kept under the same keys as EqPrefs (one key per setting).
 * Reached as AppSettings.getInstance(context) or AppSettings.instance.get(context).
 */
class AppSettings private constructor(private val context: Context?) {

    private fun prefs() = EqPrefs.prefs(context)

    fun setPreferenceThemeId(themeId: Int) = prefs().edit().putInt(EqPrefs.KEY_THEME_ID, themeId).apply()

    /**
     * Reads the same key that setPreferenceThemeId writes.
     */
    fun getThemeIndex(): Int = prefs().getInt(EqPrefs.KEY_THEME_ID, 0)

    /** EQ is on after a fresh install; the other effects start off. */
    fun isEqEnabled(): Boolean = prefs().getBoolean(EqPrefs.KEY_EQ_ENABLED, true)

    fun setEqEnabled(enabled: Boolean) = prefs().edit().putBoolean(EqPrefs.KEY_EQ_ENABLED, enabled).apply()

    fun isBassEnabled(): Boolean = prefs().getBoolean(EqPrefs.KEY_BASS_ENABLED, false)

    fun setBassEnabled(enabled: Boolean) = prefs().edit().putBoolean(EqPrefs.KEY_BASS_ENABLED, enabled).apply()

    fun isVirtualizerEnabled(): Boolean = prefs().getBoolean(EqPrefs.KEY_VIRTUALIZER_ENABLED, false)

    fun setVirtualizerEnabled(enabled: Boolean) = prefs().edit().putBoolean(EqPrefs.KEY_VIRTUALIZER_ENABLED, enabled).apply()

    /** The vibrate flag, which MusicEffectService.vibrateEnabled mirrors. */
    fun isVibrateEnabled(): Boolean = prefs().getBoolean(EqPrefs.KEY_VIBRATE, true)

    fun setVibrateEnabled(enabled: Boolean) = prefs().edit().putBoolean(EqPrefs.KEY_VIBRATE, enabled).apply()

    /** List position of the preset shown in the custom slot (EqPrefs.getPresetPosition). */
    fun getPresetIndex(): Int = EqPrefs.getPresetPosition(context)

    /**
     * Returns the same value as getPresetIndex.
     */
    fun selectedIndex(): Int = EqPrefs.getPresetPosition(context)

    companion object {
        @JvmStatic
        fun getInstance(context: Context?): AppSettings = AppSettings(context?.applicationContext ?: context)

        /** The companion itself, for the `AppSettings.instance.get(context)` spelling. */
        @JvmStatic
        val instance: Companion
            get() = this

        // Same as getInstance.
        fun get(context: Context?): AppSettings = getInstance(context)
    }
}
