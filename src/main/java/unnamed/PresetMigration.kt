/*
 * Every call to loadPresets checks for an empty table before reading, so the subclass hook runs on
 * any load that finds no rows. The hook writes through savePresets, which inserts the whole batch
 * in one transaction. The rows then come back sorted, each with EqBands.bandCount() band values.
 */
package unnamed

import android.content.Context

/**
 * Loads the preset list. On the first load of an empty database the subclass fills it.
 */
abstract class PresetMigration(private val context: Context, private val source: PresetSource) {

    abstract fun migrateLegacyPresets(context: Context)

    protected fun lastPresetId(): Int = source.lastId()

    protected fun savePresets(presets: Array<EqPreset?>) {
        source.insertAll(presets)
    }

    fun loadPresets(): List<EqPreset> {
        if (source.isEmpty()) {
            migrateLegacyPresets(context)
        }
        return source.queryAll(EqBands.bandCount())
    }
}
