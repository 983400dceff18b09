/*
 * Every operation goes through one PresetSource and targets single rows by id. Delete, rename and
 * sort updates return the number of rows changed, so 0 means no row had that id. The two reorder
 * methods each run inside one transaction. swapPresetIndex rolls back unless both rows changed,
 * while updatePresets commits every update that found its row.
 */
package unnamed

import android.app.Activity
import android.content.ContentValues

/**
 * Edits preset rows for the custom EQ screen.
 */
class SqliteEqPresetStore(activity: Activity) {
    private val source = PresetSource(activity)

    /** Inserts the preset and returns its new id, 0 on failure. */
    fun insertPreset(preset: EqPreset): Int {
        val rowId = source.insert(preset)
        // PresetSource.insert returns -1 on failure. Any row id that is not positive becomes 0,
        // and a positive one is narrowed from Long to Int.
        return if (rowId > 0) rowId.toInt() else 0
    }

    fun deletePreset(id: Int): Int {
        val c = source.config
        return source.database().delete(c.queryTableName, "${c.idName} = ?", arrayOf(id.toString()))
    }

    fun renamePreset(id: Int, newName: String): Int {
        val c = source.config
        val values = ContentValues().apply { put(c.titleName, newName) }
        return source.database().update(c.queryTableName, values, "${c.idName} = ?", arrayOf(id.toString()))
    }

    /** Gives row fromId the sort value toIndex and row toId the sort value fromIndex. */
    fun swapPresetIndex(fromId: Int, toIndex: Int, toId: Int, fromIndex: Int): Boolean {
        val db = source.database()
        db.beginTransaction()
        try {
            // Returning before setTransactionSuccessful makes endTransaction roll back, so if
            // either id matches no row, neither sort value changes. Example: with fromId 7 at sort
            // 2 and toId 9 at sort 5, row 7 ends at 5 and row 9 at 2.
            if (setSort(fromId, toIndex) != 1 || setSort(toId, fromIndex) != 1) return false
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    /** Stores the list order: each row's sort value becomes its position in the list. */
    fun updatePresets(presets: MutableList<EqPreset>) {
        val db = source.database()
        db.beginTransaction()
        try {
            for (k in presets.indices) {
                // The result of each update is not checked. A preset whose id has no row changes
                // nothing, and the other updates still commit.
                setSort(presets[k].id, k)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the number of rows whose id matched and whose sort value was set.
     */
    private fun setSort(id: Int, sort: Int): Int {
        val c = source.config
        val values = ContentValues().apply { put(c.sortName, sort) }
        return source.database().update(c.queryTableName, values, "${c.idName} = ?", arrayOf(id.toString()))
    }
}
