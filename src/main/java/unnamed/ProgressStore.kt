/*
 * Reads and writes two EqPrefs keys in the preferences that EqPrefs.prefs returns. The single
 * instance holds no state, so its methods and the static ones read and write the same values.
 * Writes use apply, which updates the in-memory values at once and saves them to disk in the
 * background.
 */
package unnamed

import android.content.Context

/**
 * The volume-boost switch and level (EqPrefs keys). The level is the volume page's arc progress,
 * which the service turns into the loudness gain.
 */
class ProgressStore private constructor() {

    fun saveProgress(context: Context?, progress: Int) =
        EqPrefs.prefs(context).edit().putInt(EqPrefs.KEY_VOLUME_BOOST_LEVEL, progress).apply()

    /**
     * Uses the same key and default as getVolumeBoostLevel, so it reads 0 until a level has been
     * saved.
     */
    fun loadProgress(context: Context?): Int = getVolumeBoostLevel(context)

    companion object {
        @JvmStatic
        val instance = ProgressStore()

        @JvmStatic
        fun isVolumeBoostEnabled(context: Context?): Boolean =
            EqPrefs.prefs(context).getBoolean(EqPrefs.KEY_VOLUME_BOOST_ENABLED, false)

        @JvmStatic
        fun setVolumeBoostEnabled(context: Context?, enabled: Boolean) =
            EqPrefs.prefs(context).edit().putBoolean(EqPrefs.KEY_VOLUME_BOOST_ENABLED, enabled).apply()

        @JvmStatic
        fun getVolumeBoostLevel(context: Context?): Int =
            EqPrefs.prefs(context).getInt(EqPrefs.KEY_VOLUME_BOOST_LEVEL, 0)
    }
}
