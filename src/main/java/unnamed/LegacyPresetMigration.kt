/*
 * Migrates bundled five-band equalizer presets into the preset store. It first replaces some
 * entries of the preset-name array with names from the old-name array. It then turns each entry
 * from index 14 onward into an EqPreset, giving it ids after the last stored one, and saves them
 * all at once.
 */
package unnamed

import android.content.Context
import sound.effect.bass.booster.equalizer.virtualizer.visualizer.R

class LegacyPresetMigration(context: Context) : PresetMigration(context, PresetSource(context)) {
    override fun migrateLegacyPresets(context: Context) {
        val presetNames = context.resources.getStringArray(R.array.eq5_name)
        val oldNames = context.resources.getStringArray(R.array.equalizer_old_eq_name)
        // These fixed indices need eq5_name to have at least 26 entries and equalizer_old_eq_name
        // at least 22; otherwise ArrayIndexOutOfBoundsException.
        presetNames[0] = oldNames[5]
        presetNames[4] = oldNames[3]
        presetNames[6] = oldNames[6]
        presetNames[8] = oldNames[8]
        presetNames[9] = oldNames[1]
        presetNames[11] = oldNames[2]
        presetNames[12] = oldNames[7]
        presetNames[13] = oldNames[9]
        presetNames[14] = oldNames[10]
        presetNames[15] = oldNames[11]
        presetNames[16] = oldNames[12]
        presetNames[17] = oldNames[13]
        presetNames[18] = oldNames[14]
        presetNames[19] = oldNames[15]
        presetNames[20] = oldNames[16]
        presetNames[21] = oldNames[17]
        presetNames[22] = oldNames[18]
        presetNames[23] = oldNames[19]
        presetNames[24] = oldNames[20]
        presetNames[25] = oldNames[21]

        val values = context.resources.getStringArray(R.array.eq5_value)
        // Only entries from index 14 up become presets: 26 names give 12 presets, positions 14 to
        // 25.
        val presets = arrayOfNulls<EqPreset>(presetNames.size - 14)
        val firstNewId = lastPresetId() + 1
        for (offset in 0 until presets.size) {
            val position = offset + 14
            // Missing bands default to "0" and each piece is trimmed; toInt throws
            // NumberFormatException on non-numeric text.
            val bandStrings = (values[position] ?: "0,0,0,0,0").split(",".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            val bands = IntArray(5)
            for (index in bands.indices) {
                val bandString = if (bandStrings.size >= index + 1) bandStrings[index].trim { it <= ' ' } else "0"
                bands[index] = bandString.toInt()
            }
            presets[offset] = EqPreset()
            presets[offset]?.apply {
                id = firstNewId + offset
                name = presetNames[position]
                this.bands = bands
                sortOrder = firstNewId + offset
                // Stored one-based: array index 14 becomes position 15.
                this.position = position + 1
            }
        }
        savePresets(presets)
    }
}
