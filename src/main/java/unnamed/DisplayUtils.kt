/*
 * Gives the screens thin accessors over the shared settings through EqPrefs. Each method is one
 * preference read or one asynchronous apply() write, so nothing is cached here and every call sees
 * the latest value any component stored. getSelectedIndex, getSavedPosition and the first step of
 * readEqualizerIndex all read the same preset-index key.
 */
package unnamed

import android.app.Activity
import android.content.Context
import com.music.tools.equalizer.bassbooster_v2.activity.MainActivity

/**
 * What the screens show and restore, read from and written to the settings under EqPrefs' keys
 * (one key per setting, shared with the service and the widgets).
 *
 * Dial position = the service's preset slot: 0 is the custom slot, n is ThemeManager.equalizers[n - 1].
 */
object DisplayUtils {
    /**
     * Kept in EqPrefs' preferences file, though its name is defined here and not among EqPrefs'
     * KEY_* constants.
     */
    private const val KEY_PERMISSION_GRANTED = "record_permission_granted"

    fun setPermissionGranted(activity: Activity, granted: Boolean) =
        EqPrefs.prefs(activity).edit().putBoolean(KEY_PERMISSION_GRANTED, granted).apply()

    /** The custom slot shows the user's own bands (not a preset from the list). */
    fun isCustomSelected(context: Context?): Boolean = EqPrefs.isCustomPreset(context)

    /** List position of the preset shown in the custom slot while no own bands are saved. */
    fun getPresetIndex(context: Context): Int = EqPrefs.getPresetPosition(context)

    /** The selected row of the preset list widget, which is the dial position. */
    fun getSelectedIndex(context: Context): Int = EqPrefs.getPresetIndex(context)

    /** The bass page's arc progress, which is the bass strength. */
    fun saveProgress(context: Context?, progress: Int) = EqPrefs.setBassStrength(context, progress)

    fun loadProgress(context: Context?): Int = EqPrefs.getBassStrength(context)

    fun getSavedPosition(activity: MainActivity?): Int = EqPrefs.getPresetIndex(activity)

    fun savePosition(activity: MainActivity?, position: Int) = EqPrefs.setPresetIndex(activity, position)

    /** Ten-band mode, as the service saved it after the ten-band broadcast. */
    fun isChangedTenEnabled(activity: MainActivity?): Boolean = EqPrefs.isSlaveMode(activity)

    /**
     * ThemeManager.equalizerIndex for the saved dial position: n - 1 for position n, -1 for the
     * user's own bands, else the list position kept for the custom slot.
     */
    fun readEqualizerIndex(context: Context): Int {
        // Worked cases: a saved position of 3 gives 2, the third preset. Position 0 with edited
        // bands gives -1. Position 0 without edited bands gives the stored preset position, for
        // example 4.
        val position = EqPrefs.getPresetIndex(context)
        return when {
            position > 0 -> position - 1
            EqPrefs.isCustomPreset(context) -> -1
            else -> EqPrefs.getPresetPosition(context)
        }
    }
}
