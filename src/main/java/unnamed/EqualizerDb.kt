/*
 * A builder collects table and column names, and build stores the result as the process-wide
 * instance that getInstance returns; building again replaces it. open lazily makes one
 * SQLiteOpenHelper on the application context and returns its writable database, so the schema is
 * created or migrated on that first open. Both creation and upgrade run createTable, and an
 * upgrade then copies the old table's rows across and drops the old table.
 */
package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * The preset database as configured by EqualizerDatabase. Presets live in queryTableName; the
 * version 1 table, tableName with the resetDataColumns, is carried over on upgrade. The file is
 * created on the first open with a context.
 */
class EqualizerDb private constructor(builder: Builder) {
    val dbName: String = builder.dbName
    val dbVersion: Int = builder.dbVersion
    val queryTableName: String = builder.queryTableName
    val tableName: String = builder.tableName
    val idName: String = builder.idName
    val titleName: String = builder.titleName
    val resetDataColumns: Array<String> = builder.resetDataColumns
    val effectDataColumns: Array<String> = builder.effectDataColumns
    val sortName: String = builder.sortName
    val iconName: String = builder.iconName
    val defaultIds: DefaultPresetConfig = builder.defaultIds
    val isDebug: Boolean = builder.isDebug

    private var helper: Helper? = null

    @Synchronized
    fun open(context: Context): SQLiteDatabase {
        // Synchronized, so two threads cannot create two helpers. The first context wins, and
        // later calls reuse that helper whatever context they pass.
        val h = helper ?: Helper(context.applicationContext ?: context).also { helper = it }
        return h.writableDatabase
    }

    private fun createTable(db: SQLiteDatabase) {
        // Each data column becomes ", name INTEGER DEFAULT 0", so columns [a, b] append two
        // integer columns after the sort column; with no columns nothing is appended.
        val bandColumns = effectDataColumns.joinToString("") { ", $it INTEGER DEFAULT 0" }
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS $queryTableName ($idName INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$titleName TEXT, $iconName INTEGER DEFAULT 0, $sortName INTEGER DEFAULT 0$bandColumns)"
        )
    }

    private inner class Helper(context: Context) : SQLiteOpenHelper(context, dbName, null, dbVersion) {
        override fun onCreate(db: SQLiteDatabase) {
            if (isDebug) Log.d(TAG, "create $dbName v$dbVersion")
            createTable(db)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            if (isDebug) Log.d(TAG, "upgrade $dbName $oldVersion -> $newVersion")
            createTable(db)
            // Id, title, icon, sort and the reset columns are listed in the same order in both
            // INSERT and SELECT, so values line up by position; the old table must have every one
            // of them.
            val columns = (listOf(idName, titleName, iconName, sortName) + resetDataColumns).joinToString(", ")
            // OR IGNORE skips any row whose id is already in the new table and keeps the existing
            // row. Effect columns not copied keep their default of 0.
            db.execSQL("INSERT OR IGNORE INTO $queryTableName ($columns) SELECT $columns FROM $tableName")
            // Dropped after copying, so after any upgrade only queryTableName remains.
            db.execSQL("DROP TABLE IF EXISTS $tableName")
        }
    }

    /**
     * The defaults name the tables new_equalizer and equalizer, with columns _ID, name, sort and
     * icon. Version 1 means no upgrade runs until a higher version is set.
     */
    class Builder internal constructor(internal val dbName: String) {
        internal var dbVersion = 1
        internal var queryTableName = "new_equalizer"
        internal var tableName = "equalizer"
        internal var idName = "_ID"
        internal var titleName = "name"
        internal var resetDataColumns: Array<String> = emptyArray()
        internal var effectDataColumns: Array<String> = emptyArray()
        internal var sortName = "sort"
        internal var iconName = "icon"
        internal var defaultIds = DefaultPresetConfig(themeId = 0)
        internal var isDebug = false

        fun setDbVersion(dbVersion: Int) = apply { this.dbVersion = dbVersion }
        fun setQueryTableName(queryTableName: String) = apply { this.queryTableName = queryTableName }
        fun setTableName(tableName: String) = apply { this.tableName = tableName }
        fun setIdName(idName: String) = apply { this.idName = idName }
        fun setTitleName(titleName: String) = apply { this.titleName = titleName }
        fun setResetDataColumns(resetDataColumns: Array<String>) = apply { this.resetDataColumns = resetDataColumns }
        fun setEffectDataColumns(effectDataColumns: Array<String>) = apply { this.effectDataColumns = effectDataColumns }
        fun setSortName(sortName: String) = apply { this.sortName = sortName }
        fun setIconName(iconName: String) = apply { this.iconName = iconName }
        fun setDefaultIds(defaultIds: DefaultPresetConfig) = apply { this.defaultIds = defaultIds }
        fun setDebug(isDebug: Boolean) = apply { this.isDebug = isDebug }

        /**
         * Every build replaces the shared instance, and a replaced instance keeps its own helper.
         */
        fun build(): EqualizerDb = EqualizerDb(this).also { instance = it }
    }

    companion object {
        private const val TAG = "EqualizerDb"

        @Volatile
        private var instance: EqualizerDb? = null

        /** Throws IllegalStateException until a builder has been built. */
        @JvmStatic
        fun getInstance(): EqualizerDb =
            instance ?: throw IllegalStateException("EqualizerDb has not been built")

        @JvmStatic
        fun newBuilder(dbName: String): Builder = Builder(dbName)
    }
}
