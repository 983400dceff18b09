/*
 * Builds the equalizer preset database from a fixed table, column and default-preset configuration
 * through EqualizerDb's builder. ensureDatabase builds only when probing the existing instance
 * throws, while buildDatabase builds every time it is called. Both methods lock the same companion
 * object, so a probe and a build cannot interleave.
 */
package com.music.tools.equalizer.bassbooster_v2

import unnamed.DefaultPresetConfig
import unnamed.EqualizerDb
import unnamed.FeatureFlags

class EqualizerDatabase {
    companion object {
        // Builds the database configuration when none is available yet
        @Synchronized
        fun ensureDatabase() {
            // getInstance serves only as a probe: any exception it throws is taken to mean no
            // database exists yet.
            try {
                EqualizerDb.getInstance()
            } catch (e: Exception) {
                buildDatabase()
            }
        }

        @Synchronized
        fun buildDatabase() {
            // The five reset columns are the first five of the ten effect columns; the debug flag
            // is read from FeatureFlags, so that must be initialised first.
            EqualizerDb.newBuilder(dbName = "examplesoft_equalizer_data.db")
                .setDbVersion(dbVersion = 2)
                .setQueryTableName(queryTableName = "new_equalizer")
                .setTableName(tableName = "equalizer")
                .setIdName(idName = "_ID")
                .setTitleName(titleName = "name")
                .setResetDataColumns(resetDataColumns = arrayOf("data1", "data2", "data3", "data4", "data5"))
                .setEffectDataColumns(
                    effectDataColumns = arrayOf(
                        "data1", "data2", "data3", "data4", "data5",
                        "data6", "data7", "data8", "data9", "data10"
                    )
                )
                .setSortName(sortName = "sort")
                .setIconName(iconName = "icon")
                .setDefaultIds(defaultIds = DefaultPresetConfig(themeId = 2))
                .setDebug(isDebug = FeatureFlags.getInstance().isDebug())
                .build()
        }
    }
}
