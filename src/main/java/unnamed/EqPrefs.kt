/*
 * Every access goes through prefs, which resolves a Context, falling back to the last one seen,
 * and opens the same private preferences file. Getters give 0 or false for keys never written. All
 * setters use apply(), so later reads in the process see the value at once while the disk write
 * happens in the background. Custom bands are stored as one comma-separated string.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.ActivityCompat

/**
 * The equalizer settings, all in the one preferences file "setting_preference". Every setting has
 * one key, and every store of the app (AppSettings, ProgressStore and the screens' helpers) reads
 * and writes it through these KEY_* names.
 *
 * Preset index: the service's slot, 0 = custom, n = presets[n - 1]. Preset position: the position
 * in the preset list of the preset shown in the custom slot while no custom bands are saved.
 * Strengths and the volume-boost level are in the arc views' progress units (0..1000).
 */
object EqPrefs {
    const val PREFS_NAME = "setting_preference"

    const val KEY_PRESET_INDEX = "preset_index"
    const val KEY_PRESET_POSITION = "preset_position"
    const val KEY_CUSTOM_BANDS = "custom_bands"
    const val KEY_HAS_EDIT_EQ = "has_edit_eq"
    const val KEY_BASS_STRENGTH = "bass_strength"
    const val KEY_VIRTUALIZER_STRENGTH = "virtualizer_strength"
    const val KEY_VOLUME_BOOST_LEVEL = "volume_boost_level"
    const val KEY_EQ_ENABLED = "eq_enabled"
    const val KEY_BASS_ENABLED = "bass_enabled"
    const val KEY_VIRTUALIZER_ENABLED = "virtualizer_enabled"
    const val KEY_VOLUME_BOOST_ENABLED = "volume_boost_enabled"
    const val KEY_TOTAL_ENABLED = "total_enabled"
    const val KEY_VIBRATE = "vibrate_enabled"
    const val KEY_TEN_BAND = "ten_band"
    const val KEY_THEME_ID = "theme_id"
    const val KEY_PERMISSION_ASKED = "record_permission_asked"

    /** A null context falls back to the last context seen, as the screens may pass a detached one. */
    @Volatile
    private var lastContext: Context? = null

    @JvmStatic
    fun prefs(context: Context?): SharedPreferences {
        // Prefers the application context, so lastContext normally holds the application and not
        // an Activity. A context whose applicationContext is null is used itself, and a null
        // context uses lastContext.
        val ctx = context?.applicationContext ?: context ?: lastContext
            ?: throw IllegalStateException("no context yet")
        lastContext = ctx
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * True the first time it is asked, afterwards only while the system would still show the
     * permission prompt (the user has not chosen "don't ask again").
     */
    @JvmStatic
    fun canRequestPermission(activity: Activity): Boolean {
        val p = prefs(activity)
        val asked = p.getBoolean(KEY_PERMISSION_ASKED, false)
        // The asked flag is written before the method returns, so the first call on a fresh
        // install is the one answered by the flag alone.
        p.edit().putBoolean(KEY_PERMISSION_ASKED, true).apply()
        // Example: the first call returns true. After one denial the rationale check returns true,
        // so the result stays true. Once the user chooses not to be asked again, it returns false.
        return !asked || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
    }

    @JvmStatic
    fun setPresetPosition(context: Context?, position: Int) = prefs(context).edit().putInt(KEY_PRESET_POSITION, position).apply()

    @JvmStatic
    fun getPresetPosition(context: Context?): Int = prefs(context).getInt(KEY_PRESET_POSITION, 0)

    @JvmStatic
    fun setPresetIndex(context: Context?, index: Int) = prefs(context).edit().putInt(KEY_PRESET_INDEX, index).apply()

    @JvmStatic
    fun getPresetIndex(context: Context?): Int = prefs(context).getInt(KEY_PRESET_INDEX, 0)

    /**
     * Writes the same key as setPresetIndex; both names store the dial position.
     */
    @JvmStatic
    fun savePresetIndex(context: Context?, index: Int) = setPresetIndex(context, index)

    /** Slave mode is the ten-band mode the service syncs to (see MusicEffectService, type -3). */
    @JvmStatic
    fun setSlaveMode(context: Context?, tenBand: Boolean) = prefs(context).edit().putBoolean(KEY_TEN_BAND, tenBand).apply()

    @JvmStatic
    fun isSlaveMode(context: Context?): Boolean = prefs(context).getBoolean(KEY_TEN_BAND, false)

    /**
     * The saved custom bands, one value per band of the current mode: missing bands are 0 and
     * values past the band count are dropped.
     */
    @JvmStatic
    fun getCustomBands(context: Context?): IntArray {
        // The array is sized from the current mode, so bands saved in ten-band mode come back cut
        // to five in five-band mode.
        val result = IntArray(EqBands.bandCount())
        val text = prefs(context).getString(KEY_CUSTOM_BANDS, null) ?: return result
        // Blank pieces are dropped before indexing, so "3,,4" reads as [3, 4, 0, 0, 0] in
        // five-band mode; a piece that does not parse becomes 0.
        val parts = text.split(",").filter { it.isNotBlank() }
        for (i in 0 until minOf(parts.size, result.size)) {
            result[i] = parts[i].trim().toIntOrNull() ?: 0
        }
        return result
    }

    @JvmStatic
    fun setEqValue(context: Context?, values: IntArray?) {
        val editor = prefs(context).edit()
        // null removes the key, so the next getCustomBands returns all zeros; otherwise values are
        // joined as 1,-2,3.
        if (values == null) editor.remove(KEY_CUSTOM_BANDS) else editor.putString(KEY_CUSTOM_BANDS, values.joinToString(","))
        editor.apply()
    }

    @JvmStatic
    fun setHasEditEq(context: Context?, edited: Boolean) = prefs(context).edit().putBoolean(KEY_HAS_EDIT_EQ, edited).apply()

    @JvmStatic
    fun getHasEditEq(context: Context?): Boolean = prefs(context).getBoolean(KEY_HAS_EDIT_EQ, false)

    /** The custom slot holds the user's own bands once they were edited. */
    @JvmStatic
    fun isCustomPreset(context: Context?): Boolean = getHasEditEq(context)

    @JvmStatic
    fun setBassStrength(context: Context?, strength: Int) = prefs(context).edit().putInt(KEY_BASS_STRENGTH, strength).apply()

    @JvmStatic
    fun getBassStrength(context: Context?): Int = prefs(context).getInt(KEY_BASS_STRENGTH, 0)

    /** Virtualizer strength, written by the virtualizer page and by the service. */
    @JvmStatic
    fun setVirtualizerStrength(context: Context?, strength: Int) = prefs(context).edit().putInt(KEY_VIRTUALIZER_STRENGTH, strength).apply()

    @JvmStatic
    fun getVirtualizerStrength(context: Context?): Int = prefs(context).getInt(KEY_VIRTUALIZER_STRENGTH, 0)

    @JvmStatic
    fun setTotalEnabled(context: Context?, enabled: Boolean) = prefs(context).edit().putBoolean(KEY_TOTAL_ENABLED, enabled).apply()
}
